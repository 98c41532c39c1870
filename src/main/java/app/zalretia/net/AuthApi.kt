/*
 * Wraps one untyped value whose runtime type decides the role an instance plays: profile-install
 * result sink, update-pointer fetcher flagging success in a BooleanRef, device-identity holder for
 * pairing, or view for the soft keyboard. Pairing builds an identity JSON with the android_id, a
 * Base64 public key and the platform, then POSTs it through post(). finish() turns the status and
 * reply into a Result, storing device_id in prefs on success. requestPairCode comes before
 * confirmPairCode, which submits the e-mailed code. The network calls block, so Android requires
 * them off the main thread.
 */
package app.zalretia.net

import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.profileinstaller.ProfileInstallReceiver
import androidx.profileinstaller.ProfileInstaller

import app.zalretia.policy.PolicySync

import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference

import kotlin.jvm.internal.Ref

import kotlinx.serialization.json.JsonObject

import org.json.JSONObject

/**
 * Each method casts value to the type its own role needs, so calling a method on an instance built
 * for another role throws ClassCastException.
 */
class AuthApi : ProfileInstaller.DiagnosticsCallback, PolicySync.Net {

    /** Wrapped value; its type depends on the role this instance plays. */
    @JvmField
    var value: Any? = null

    /**
     * Kind 5 wraps an AtomicReference and any other kind a CopyOnWriteArrayList; no method here
     * casts value to either type.
     */
    constructor(kind: Int) {
        when (kind) {
            5 -> value = AtomicReference<Any?>(null)
            else -> {
                value = CopyOnWriteArrayList<Any?>()
            }
        }
    }

    constructor(value: Any?) {
        this.value = value
    }

    constructor()

    /**
     * Returns the fetch result unchanged. Value must be a Ref.BooleanRef, which is set true only
     * when a pointer arrives and is never reset to false here.
     */
    override fun pointer(): JsonObject? {
        val obj = AppUpdate.fetch("/v1/pointer")
        val fetched = value as Ref.BooleanRef
        if (obj != null) fetched.element = true
        return obj
    }

    /**
     * Only the "common/app" target is fetched; any other target name yields null without a
     * request.
     */
    override fun target(version: Long, target: String): JsonObject? =
        if (target != "common/app") null
        else AppUpdate.fetch("/v1/targets/$version/$target")

    sealed interface Result {
        data class Ok(val deviceId: String) : Result
        data class Error(val message: String) : Result
    }

    fun finish(resp: Pair<Int, JSONObject?>): Result {
        val (status, body) = resp
        // A 200 reply with an empty or missing device_id gives a null id, so it falls through to
        // the error path.
        val id = body?.optString("device_id")?.takeIf { status == 200 && it.isNotEmpty() }
        // The id is saved under "device_id" with apply(), which writes to disk asynchronously.
        if (id != null) {
            (value as DeviceIdentity).prefs.edit().putString("device_id", id).apply()
            return Result.Ok(id)
        }
        val detail = body?.optString("detail") ?: ""
        val msg = body?.optString("message") ?: ""
        return Result.Error(
            when {
                // The order of checks matters: status 0 from post() wins, then any server message,
                // then substring checks on detail. For example, status 400 with detail "wrong
                // code" and no message gives the wrong-code text.
                status == 0 -> "Нет связи с сервером. Проверьте интернет"
                msg.isNotBlank() -> msg
                detail.contains("another account") ->
                    "Этот телефон уже подключён к другому аккаунту. Напишите нам — поможем"
                detail.contains("seats") -> "В вашей подписке нет свободных мест"
                detail.contains("too many attempts") -> "Код больше не действует. Запросите новый"
                detail.contains("wrong code") -> "Неверный код"
                detail.contains("not valid") -> "Код не подходит или уже использован"
                else -> "Не получилось войти"
            }
        )
    }

    fun identity(): JSONObject {
        val identity = value as DeviceIdentity
        // Android can return null here, in which case "unknown-android-id" is sent as the device
        // key.
        val androidId = Settings.Secure.getString(identity.ctx.contentResolver, "android_id")
        return JSONObject()
            .put("device_key", androidId ?: "unknown-android-id")
            .put(
                "public_key",
                Base64.encodeToString(identity.privateKey().generatePublicKey().encoded, Base64.NO_WRAP),
            )
            .put("platform", "android")
    }

    /** Asks the server to e-mail a sign-in code to [email]; throws with the text to show on failure. */
    fun requestPairCode(email: String) {
        val out = JSONObject().put("email", email)
        // Status 200 returns normally, 0 means post() failed, 429 means rate limiting, and any
        // other status throws the generic text.
        val error = when (post("/v1/auth/email/start", out).first) {
            0 -> "Нет связи с сервером. Проверьте интернет"
            200 -> return
            429 -> "Слишком много писем. Попробуйте через час"
            else -> "Не получилось отправить код"
        }
        throw IllegalStateException(error)
    }

    /** Pairs this device with an invite code; the code travels next to the identity fields. */
    fun acceptInvite(code: String): Result = finish(post("/v1/auth/code", identity().put("code", code)))

    /** Pairs this device with the code e-mailed to [email] (sent lowercased). */
    fun confirmPairCode(email: String, code: String): Result =
        finish(post("/v1/auth/email/confirm", identity().put("email", email.lowercase()).put("code", code)))

    fun hide() {
        val view = value as View?
        if (view != null) {
            (view.context.getSystemService("input_method") as InputMethodManager)
                .hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    fun show() {
        val view = value as View? ?: return
        // For a view that is not a text editor, the keyboard targets whatever already holds focus
        // in the root. A text editor, or a view in edit mode, takes focus itself.
        val focused = if (!view.isInEditMode && !view.onCheckIsTextEditor()) {
            view.rootView.findFocus()
        } else {
            view.requestFocus()
            view
        }
        val target = focused ?: view.rootView.findViewById<View>(android.R.id.content)
        // The keyboard is requested only when the target has window focus. post() runs
        // showSoftInput on a later pass of the view's message queue.
        if (target != null && target.hasWindowFocus()) {
            target.post {
                (target.context.getSystemService("input_method") as InputMethodManager)
                    .showSoftInput(target, 0)
            }
        }
    }

    override fun onDiagnosticReceived(code: Int, data: Any?) {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    override fun onResultReceived(code: Int, data: Any?) {
        // Code 9 and unlisted codes map to an empty string, which is still logged.
        val s = when (code) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        // Codes 6, 7 and 8 are failures and are logged as errors with data cast to a Throwable.
        // The code is then passed to value, which must be a ProfileInstallReceiver.
        if (code != 6 && code != 7 && code != 8) {
            Log.d("ProfileInstaller", s)
        } else {
            Log.e("ProfileInstaller", s, data as Throwable?)
        }
        (value as ProfileInstallReceiver).setResultCode(code)
    }

    companion object {
        /** POSTs [body] as JSON; returns the status (0 on any failure) and the parsed reply, if any. */
        @JvmStatic
        fun post(path: String, body: JSONObject): Pair<Int, JSONObject?> =
            runCatching {
                // Connect and read both time out after 10 seconds. Any exception, including a
                // timeout, becomes 0 to null through getOrElse.
                val conn = URL("https://backend.example" + path).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                conn.setRequestProperty("Content-Type", "application/json")
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                // Statuses of 400 and above read the error stream, so error bodies parse too. A
                // non-JSON body yields a null object but keeps the real status.
                val stream = if (code < 400) conn.inputStream else conn.errorStream
                val text = stream?.let { InputStreamReader(it, Charsets.UTF_8).buffered(8192).readText() }
                conn.disconnect()
                code to text?.let { runCatching { JSONObject(it) }.getOrNull() }
            }.getOrElse { 0 to null }
    }
}
