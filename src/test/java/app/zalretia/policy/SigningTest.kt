/*
 * Tests Signing's canonical JSON writer and its signature counting, using three Ed25519 keys
 * generated afresh for each test instance. root lists all three under keys, but only k0 and k1
 * under the targets role, with a threshold of 2. sign() signs the canonical bytes of a body and
 * wraps them as signed plus signatures. validKeyids is expected to return only distinct role keys
 * whose signature verifies, so a repeated or out-of-role signer adds nothing, and any change to
 * the body voids every signature.
 */
package app.zalretia.policy

import java.security.SecureRandom
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SigningTest {
    /**
     * Fresh keys per instance, so no test depends on fixed key material.
     */
    private val keys = List(3) { Ed25519PrivateKeyParameters(SecureRandom()) }
    private val b64 = Base64.getEncoder()

    private val root = buildJsonObject {
        put("keys", buildJsonObject {
            keys.forEachIndexed { i, k ->
                put("k$i", buildJsonObject { put("alg", "ed25519"); put("pub", b64.encodeToString(k.generatePublicKey().encoded)) })
            }
        })
        put("roles", buildJsonObject {
            put("targets", buildJsonObject {
                put("threshold", 2)
                put("keyids", buildJsonArray { add(JsonPrimitive("k0")); add(JsonPrimitive("k1")) })
            })
        })
    }

    private fun sign(signed: JsonObject, vararg signers: Int): JsonObject {
        // Signs exactly the bytes Signing.write produces, which is what the verifier is expected
        // to rebuild from the body.
        val canon = StringBuilder().also { Signing.write(signed, it) }.toString().toByteArray()
        return buildJsonObject {
            put("signed", signed)
            put("signatures", buildJsonArray {
                // Indices may repeat; each one becomes a separate signature entry.
                for (i in signers) add(buildJsonObject {
                    put("keyid", "k$i")
                    val s = Ed25519Signer().apply { init(true, keys[i]); update(canon, 0, canon.size) }
                    put("sig", b64.encodeToString(s.generateSignature()))
                })
            })
        }
    }

    private val signed = Json.parseToJsonElement("""{"version":7,"target":"common/rules","sha256":"ab"}""") as JsonObject

    @Test
    fun canonicalFormSortsKeysAndRefusesFractions() {
        val out = StringBuilder()
        Signing.write(Json.parseToJsonElement("""{ "b": [1, "x\n"], "a": true }"""), out)
        // Keys come out sorted, whitespace is dropped and the newline stays escaped.
        assertEquals("""{"a":true,"b":[1,"x\n"]}""", out.toString())
        // A fraction has no canonical form here and is refused outright.
        assertThrows(IllegalStateException::class.java) { Signing.write(Json.parseToJsonElement("1.5"), StringBuilder()) }
    }

    @Test
    fun thresholdOfAuthorizedKeysIsCounted() {
        assertEquals(2, Signing.threshold(root, "targets"))
        assertEquals(setOf("k0", "k1"), Signing.validKeyids(sign(signed, 0, 1), root, "targets"))
        // A repeated signer counts once, and a key outside the role does not count.
        assertEquals(setOf("k0"), Signing.validKeyids(sign(signed, 0, 0, 2), root, "targets"))
    }

    @Test
    fun tamperedDocumentLosesItsSignatures() {
        val doc = sign(signed, 0, 1)
        // The version changes from 7 to 8 after signing while the signatures stay the same, so
        // none of them verifies any more.
        val tampered = JsonObject(doc + ("signed" to JsonObject(signed + ("version" to JsonPrimitive(8)))))
        assertEquals(emptySet<String>(), Signing.validKeyids(tampered, root, "targets"))
    }
}
