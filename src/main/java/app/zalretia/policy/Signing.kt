/*
 * Turns JSON policy metadata into one canonical byte form and works out which authorized keys have
 * valid signatures over it. `write` walks the tree recursively with sorted keys and no whitespace,
 * and hands strings and keys to `str`. `validKeyids` builds the canonical bytes of the document's
 * `signed` member once. It then checks each signature entry against the role's key-id list and the
 * root's key table, using Ed25519 directly or `webauthnOk` for hardware keys. `threshold` reads
 * the required count for a role from the same root.
 */
package app.zalretia.policy

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Canonical JSON encoding and threshold signature verification for signed policy metadata.
 * The canonical encoding is hand-rolled rather than left to the library default.
 */
object Signing {
    data class Accepted(val version: Long, val sha256: String)

    enum class Verdict { OK, SAME, STALE, ROLLBACK, CONFLICT, THRESHOLD, HASH, TYPE, ROOT_GAP }

    val CLASSES = setOf("text", "params", "road", "dangerous")

    /** Writes [s] as a quoted JSON string; other control characters get a four-digit hex escape. */
    fun str(s: String, out: StringBuilder) {
        out.append('"')
        for (c in s) when (c) {
            '\\' -> out.append("\\\\")
            '"' -> out.append("\\\"")
            '\b' -> out.append("\\b")
            '\u000C' -> out.append("\\f")
            '\n' -> out.append("\\n")
            '\r' -> out.append("\\r")
            '\t' -> out.append("\\t")
            else -> if (c.code < 0x20) out.append(String.format("\\u%04x", c.code)) else out.append(c)
        }
        out.append('"')
    }

    /** Canonical form: object keys sorted, no whitespace, and only integer numbers allowed. */
    fun write(e: JsonElement, out: StringBuilder) {
        when (e) {
            JsonNull -> out.append("null")
            is JsonPrimitive -> when {
                // The string check comes first, so string content like "true" or "12" stays quoted
                // instead of being written as a literal.
                e.isString -> str(e.content, out)
                e.booleanOrNull != null -> out.append(e.booleanOrNull)
                // A number such as 1.5 or 1e3 has no long value and falls through to the error, so
                // canonicalizing it throws.
                e.longOrNull != null -> out.append(e.longOrNull)
                else -> error("only integers are signed")
            }

            is JsonArray -> {
                out.append('[')
                e.forEachIndexed { i, item -> if (i > 0) out.append(','); write(item, out) }
                out.append(']')
            }

            is JsonObject -> {
                out.append('{')
                // Sorting makes the output independent of input order: {"b":1,"a":2} is written as
                // {"a":2,"b":1}.
                e.keys.sorted().forEachIndexed { i, k -> if (i > 0) out.append(','); str(k, out); out.append(':'); write(e.getValue(k), out) }
                out.append('}')
            }
        }
    }

    fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
    /**
     * Quoted numbers are rejected, so "5" yields null while 5 yields 5L.
     */
    fun JsonObject.long(k: String): Long? = (this[k] as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

    /** A missing or non-integer threshold fails closed. */
    internal fun threshold(root: JsonObject, role: String): Int =
        root["roles"]!!.jsonObject[role]!!.jsonObject["threshold"]!!.jsonPrimitive.intOrNull!!

    /**
     * Key ids of [role] whose signatures over the canonical `signed` part of [doc] verify.
     * Each key id counts at most once; hardware keys only count for the human role.
     */
    internal fun validKeyids(doc: JsonObject, root: JsonObject, role: String): Set<String> {
        // If the role or its key list is missing, `!!` throws to the caller rather than returning
        // an empty set.
        val allowed = root["roles"]!!.jsonObject[role]!!.jsonObject["keyids"]!!.jsonArray
            .map { it.jsonPrimitive.content }.toSet()
        val keys = root["keys"]!!.jsonObject
        val signed = doc["signed"] ?: return emptySet()
        // The canonical bytes are built once and shared by every signature check; an unsupported
        // number in `signed` throws here.
        val canon = StringBuilder().also { write(signed, it) }.toString().toByteArray(Charsets.UTF_8)
        val valid = LinkedHashSet<String>()

        for (sig in (doc["signatures"] as? JsonArray) ?: emptyList()) {
            val s = sig as? JsonObject ?: continue
            val kid = s.str("keyid") ?: continue
            // Skipping ids already in `valid` means a key that signs twice still counts once
            // toward the threshold.
            if (kid !in allowed || kid in valid) continue
            val km = keys[kid] as? JsonObject ?: continue
            // Bad base64, a missing field or a malformed key all throw inside this block and count
            // as a failed signature.
            val ok = runCatching {
                when (km.str("alg")) {
                    "ed25519" -> {
                        val signer = Ed25519Signer()
                        signer.init(false, Ed25519PublicKeyParameters(Base64.getDecoder().decode(km.str("pub"))))
                        signer.update(canon, 0, canon.size)
                        signer.verifySignature(Base64.getDecoder().decode(s.str("sig")))
                    }
                    "webauthn-es256" -> role == "human" && webauthnOk(km, s, canon)
                    else -> false
                }
            }.getOrDefault(false)
            if (ok) valid.add(kid)
        }
        return valid
    }

    fun webauthnOk(km: JsonObject, s: JsonObject, canon: ByteArray): Boolean {
        val auth = Base64.getUrlDecoder().decode(s.str("authenticator_data"))
        val cd = Base64.getUrlDecoder().decode(s.str("client_data_json"))
        // The client data must parse as a JSON object, or this throws and the caller counts the
        // signature as invalid.
        val client = Json.parseToJsonElement(String(cd, Charsets.UTF_8)).jsonObject
        if (client.str("type") != "webauthn.get" || client.str("origin") != km.str("origin")) return false
        val b64 = Base64.getUrlEncoder().withoutPadding()
        // The challenge must equal the unpadded base64url SHA-256 of the canonical bytes, which
        // ties the assertion to this exact document.
        if (client.str("challenge") != b64.encodeToString(MessageDigest.getInstance("SHA-256").digest(canon))) return false
        // 37 bytes covers the 32-byte RP id hash, one flags byte and a four-byte counter.
        if (auth.size < 37) return false
        if (!auth.copyOfRange(0, 32).contentEquals(MessageDigest.getInstance("SHA-256").digest(km.str("rp_id")!!.toByteArray()))) return false
        // User-present and user-verified flags must both be set.
        if ((auth[32].toInt() and 0x05) != 0x05) return false
        val spki = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(km.str("spki"))))
        // A key that is not EC, or that uses a curve whose field is not 256 bits, fails the cast
        // or the size check.
        if ((spki as? ECPublicKey)?.params?.curve?.field?.fieldSize != 256) return false
        // ECDSA signature over authenticatorData followed by SHA-256 of the client data.
        val sig = Signature.getInstance("SHA256withECDSA").apply { initVerify(spki); update(auth); update(MessageDigest.getInstance("SHA-256").digest(cd)) }
        // The signature uses standard base64, unlike the URL-safe authenticator and client data
        // fields.
        return sig.verify(Base64.getDecoder().decode(s.str("sig")))
    }
}
