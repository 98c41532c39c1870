package app.zalretia.policy

import app.zalretia.policy.Signing.long
import app.zalretia.policy.Signing.str
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.security.MessageDigest

/**
 * One pull of signed policy: the pointer names each target's version, hash and class; each target
 * that is new is fetched, checked against the root of trust (the threshold of the role its class
 * names, and the hash the pointer gave) and handed to [apply]. What was accepted, refused or is being
 * tried is kept in [store], so a rollback or a target that keeps failing is not taken again.
 */
class PolicySync(
    val root: () -> JsonObject,
    val net: Net,
    val store: Store,
    val apply: (target: String, version: Long, cohort: String, raw: JsonElement) -> Applier.Outcome,
    val clock: () -> Long,
) {
    interface Net {
        fun pointer(): JsonObject?
        fun target(version: Long, target: String): JsonObject?
    }

    interface Store {
        fun pointerVersion(): Long?
        fun setPointerVersion(v: Long)
        fun accepted(target: String): Signing.Accepted?
        fun setAccepted(target: String, a: Signing.Accepted)
        fun poisoned(target: String): Long?
        fun setPoisoned(stamp: Long, target: String)
        fun trying(target: String): Trying?
        fun setTrying(target: String, t: Trying?)
        fun failed(target: String): Long?
        fun setFailed(stamp: Long, target: String)
    }

    /** A target version being applied: how often it was started, and when first. */
    data class Trying(val attempts: Int, val version: Long, val startedAt: Long)

    data class Receipt(val target: String, val version: Number?, val verdict: String, val outcome: Applier.Outcome?)

    data class Result(val pointer: Long?, val stale: Boolean, val receipts: List<Receipt>)

    /** The canonical bytes of a document's `signed` part and their SHA-256 in hex. */
    private fun sha256(doc: JsonObject): String {
        val canon = StringBuilder().also { Signing.write(doc["signed"]!!, it) }.toString().toByteArray(Charsets.UTF_8)
        return MessageDigest.getInstance("SHA-256").digest(canon).joinToString("") { "%02x".format(it) }
    }

    private fun signedBy(doc: JsonObject, role: String, root: JsonObject) =
        Signing.validKeyids(doc, root, role).size >= Signing.threshold(root, role).coerceAtLeast(1)

    /** A store entry that cannot be read counts as absent. */
    private fun <T> read(get: () -> T?): T? = runCatching(get).getOrNull()

    fun runOnce(): Result {
        val root = root()
        val pointer = net.pointer() ?: return Result(null, true, emptyList())
        val signed = pointer["signed"] as? JsonObject
        val version = signed?.long("version")
        fun refused(verdict: Signing.Verdict) =
            Result(null, false, listOf(Receipt("pointer", version, verdict.name.lowercase(), null)))
        if (signed == null || version == null || signed.str("type") != "pointer") return refused(Signing.Verdict.TYPE)
        if (!signedBy(pointer, "pointer", root)) return refused(Signing.Verdict.THRESHOLD)
        val known = read { store.pointerVersion() }
        if (known != null && version < known) return refused(Signing.Verdict.ROLLBACK)
        // An expired pointer is not followed: the answer may be a replay of an old one.
        if (signed.long("expires")?.let { it * 1000L < clock() } == true) return Result(version, true, emptyList())
        store.setPointerVersion(version)

        val receipts = ArrayList<Receipt>()
        val targets = signed["targets"] as? JsonObject ?: JsonObject(emptyMap())
        for ((target, entryEl) in targets) {
            val entry = entryEl as? JsonObject ?: continue
            val v = entry.long("version") ?: continue
            val sha = entry.str("sha256") ?: continue
            val cls = entry.str("class")
            fun receipt(verdict: Signing.Verdict, outcome: Applier.Outcome? = null) =
                receipts.add(Receipt(target, v, verdict.name.lowercase(), outcome))

            val accepted = read { store.accepted(target) }
            if (accepted != null && accepted.version == v && accepted.sha256 == sha) continue
            if (accepted != null && accepted.version > v) { receipt(Signing.Verdict.ROLLBACK); continue }
            if (accepted != null && accepted.version == v) { receipt(Signing.Verdict.CONFLICT); continue }
            // A version refused before is not taken again; a failed one waits 30 minutes.
            if (read { store.poisoned(target) } == v) continue
            if (read { store.failed(target) }?.let { clock() - it < 1_800_000L } == true) continue
            if (cls !in Signing.CLASSES) { receipt(Signing.Verdict.TYPE); continue }

            val doc = net.target(v, target) ?: continue
            val body = doc["signed"] as? JsonObject
            if (body == null || body.str("target") != target || body.long("version") != v) { receipt(Signing.Verdict.TYPE); continue }
            if (!signedBy(doc, cls!!, root)) { receipt(Signing.Verdict.THRESHOLD); continue }
            if (sha256(doc) != sha) { receipt(Signing.Verdict.HASH); continue }

            // A version that was started three times without an answer is given up.
            val trying = read { store.trying(target) }?.takeIf { it.version == v }
            if (trying != null && trying.attempts >= 3) {
                store.setPoisoned(v, target)
                receipt(Signing.Verdict.OK, Applier.Outcome.REJECTED)
                continue
            }
            store.setTrying(target, Trying((trying?.attempts ?: 0) + 1, v, trying?.startedAt ?: clock()))
            val outcome = apply(target, v, entry.str("cohort") ?: "", body["payload"] ?: JsonObject(emptyMap()))
            store.setTrying(target, null)
            when (outcome) {
                Applier.Outcome.APPLIED -> store.setAccepted(target, Signing.Accepted(v, sha))
                Applier.Outcome.REJECTED -> store.setPoisoned(v, target)
                else -> store.setFailed(clock(), target)
            }
            receipt(Signing.Verdict.OK, outcome)
        }
        return Result(version, false, receipts)
    }
}
