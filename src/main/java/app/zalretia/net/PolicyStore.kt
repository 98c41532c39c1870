/*
 * Backs `PolicySync`'s store and network with the runtime's shared preferences and HTTPS calls.
 * Fetching a target takes one of two routes: device-scoped targets go through a signed per-device
 * POST, and all others go through the runtime's plain GET. Sync state lives as preference entries:
 * the pointer version, accepted and trying records, poison stamps and failure stamps. Per-network
 * lane failure times are separate `fail:<net>:<lane>` longs, which `reconfigure` and `tryReturn`
 * consult. A stored negative long reads back as null.
 */
package app.zalretia.net

import android.util.Log
import app.zalretia.policy.PolicySync
import app.zalretia.policy.Signing
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.net.HttpURLConnection
import java.net.URL

/** `PolicySync`'s store and network over the runtime's prefs and its
 *  signed POST channel. */
class PolicyStore(val runtime: PolicyRuntime) : PolicySync.Store, PolicySync.Net {
    /**
     * Targets under `phase1/` or `cohort/` need a device id and a signed POST; without an id they
     * read as null. Every other target goes through `runtime.get`.
     */
    override fun target(version: Long, target: String): JsonObject? {
        val identity = runtime.identity
        if (target.startsWith("phase1/") || target.startsWith("cohort/")) {
            val dev = identity.deviceId ?: return null
            val path = "/v1/devices/$dev/targets/$version/$target"
            return runCatching {
                val c = URL("https://policy.example$path").openConnection() as HttpURLConnection
                c.requestMethod = "POST"
                c.doOutput = true
                c.connectTimeout = 8000
                c.readTimeout = 8000
                c.setRequestProperty("Content-Type", "application/json")
                val body = "{}".toByteArray()
                // The headers are signed over this exact path and these body bytes, so the bytes
                // written below must match them.
                identity.signedHeaders(path, body).forEach { (k, h) -> c.setRequestProperty(k, h) }
                c.outputStream.use { it.write(body) }
                try {
                    // A non-200 answer or any thrown error ends as null, with a warning logged.
                    if (c.responseCode != 200) { Log.w(runtime.tag, "POST $path: ${c.responseCode}"); null }
                    else Json.parseToJsonElement(c.inputStream.bufferedReader().readText()).jsonObject
                } finally { c.disconnect() }
            }.onFailure { Log.w(runtime.tag, "POST $path: ${it.message}") }.getOrNull()
        }
        return runtime.get("/v1/targets/$version/$target")
    }

    override fun pointerVersion(): Long? { val v = runtime.prefs.getLong("", -1); return if (v >= 0) v else null }
    override fun setPointerVersion(v: Long) { runtime.prefs.edit().putLong("", v).apply() }
    /**
     * The value is stored as `version|sha256`, so `7|ab12` reads back as `Accepted(7, "ab12")`.
     */
    override fun accepted(target: String): Signing.Accepted? = runtime.prefs.getString("" + target, null)?.let { s -> s.split("|").let { Signing.Accepted(it[0].toLong(), it[1]) } }
    override fun setAccepted(target: String, a: Signing.Accepted) { runtime.prefs.edit().putString("" + target, "${a.version}|${a.sha256}").apply() }
    override fun poisoned(target: String): Long? { val v = runtime.prefs.getLong("poison:$target", -1); return if (v >= 0) v else null }
    /**
     * `commit` writes synchronously, so the poison stamp is on disk before this returns. `apply`
     * would only queue the write.
     */
    override fun setPoisoned(stamp: Long, target: String) { runtime.prefs.edit().putLong("poison:$target", stamp).commit() }
    override fun trying(target: String): PolicySync.Trying? = runtime.prefs.getString("" + target, null)?.let { s -> s.split("|").let { PolicySync.Trying(it[1].toInt(), it[0].toLong(), it[2].toLong()) } }
    /**
     * A null record removes the entry. Otherwise it stores `version|attempts|startedAt` and
     * commits synchronously.
     */
    override fun setTrying(target: String, t: PolicySync.Trying?) { val e = runtime.prefs.edit(); val k = "" + target; if (t == null) e.remove(k) else e.putString(k, "${t.version}|${t.attempts}|${t.startedAt}"); e.commit() }
    override fun failed(target: String): Long? { val f = runtime.prefs.getLong("" + target, -1); return if (f >= 0 && runtime.prefs.getInt("" + target, -1) == 32) f else null }
    override fun setFailed(stamp: Long, target: String) { runtime.prefs.edit().putLong("" + target, stamp).putInt("" + target, 32).apply() }
    /** When this network last saw this lane fail, or null. */
    fun failedAt(net: String, lane: String): Long? =
        runtime.prefs.getLong("fail:$net:$lane", -1).takeIf { it >= 0 }
    /**
     * Callers pass milliseconds from their own clock, and a stamp less than 1800000 ms old moves
     * the lane to the back.
     */
    fun setFailedAt(net: String, lane: String, stamp: Long) {
        runtime.prefs.edit().putLong("fail:$net:$lane", stamp).apply()
    }
    /**
     * Returns null whenever the GET fails or does not answer 200.
     */
    override fun pointer(): JsonObject? = runtime.get("/v1/pointer")
}
