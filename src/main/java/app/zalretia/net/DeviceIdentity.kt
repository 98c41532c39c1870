package app.zalretia.net

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * The device as the servers know it: the id given at pairing (prefs "device"/"device_id") and the
 * Ed25519 key whose public half was sent with the pairing request. Every device call is signed with
 * that key over its path and body.
 */
class DeviceIdentity(val ctx: Context) {
    val prefs: SharedPreferences = ctx.getSharedPreferences("device", Context.MODE_PRIVATE)

    /** Null until sign-in stores the id the server gave. */
    val deviceId: String? get() = prefs.getString("device_id", null)

    /** The device key, made on first use and kept across runs. */
    fun privateKey(): Ed25519PrivateKeyParameters = synchronized(DeviceIdentity::class.java) {
        prefs.getString("key", null)?.let { return Ed25519PrivateKeyParameters(Base64.decode(it, Base64.NO_WRAP), 0) }
        Ed25519PrivateKeyParameters(SecureRandom()).also {
            prefs.edit().putString("key", Base64.encodeToString(it.encoded, Base64.NO_WRAP)).commit()
        }
    }

    /**
     * Headers that prove the request comes from this device: the signature covers the path, the
     * time, a one-off nonce (so a replayed request is refused) and the SHA-256 of the exact body bytes.
     */
    fun signedHeaders(path: String, body: ByteArray): Map<String, String> {
        val time = (System.currentTimeMillis() / 1000L).toString()
        val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        val digest = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }
        val message = "$path\n$time\n$nonce\n$digest".toByteArray(Charsets.UTF_8)
        val signer = Ed25519Signer().apply { init(true, privateKey()); update(message, 0, message.size) }
        return mapOf(
            "X-Device-Id" to (deviceId ?: ""),
            "X-Time" to time,
            "X-Nonce" to nonce,
            "X-Signature" to Base64.encodeToString(signer.generateSignature(), Base64.NO_WRAP),
        )
    }
}
