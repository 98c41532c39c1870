/*
 * Glue for the main screen: syncing a pay-request id with its screen, loading an app icon as a
 * bitmap, updating connection state with a haptic cue, and requesting an invoice URL.
 */
package app.zalretia

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import app.zalretia.net.Account
import androidx.core.graphics.drawable.toBitmap
import app.zalretia.ui.Conn
import org.json.JSONObject

/**
 * When the summary no longer carries a pay request but one was stored while on "renew", the screen
 * moves to "more"; pr then takes the new id or null.
 */
fun syncPayRequest(currentPayRequest: MutableState<Account.Summary?>, pr: MutableState<Long?>, screen: MutableState<String>) {
    var id: Long? = null
    val summary = currentPayRequest.value
    if (summary != null) {
        val payRequest = summary.payRequest
        if (payRequest != null) {
            id = payRequest.id
        }
    }
    if (id == null && pr.value != null && screen.value == "renew") {
        screen.value = "more"
    }
    pr.value = id
}

/**
 * Any failure, including a missing package, yields null instead of throwing.
 */
fun loadAppIcon(context: Context, packageName: String): Any? {
    return runCatching {
        runCatching { context.packageManager.getApplicationIcon(packageName) }.getOrNull()?.toBitmap()?.asImageBitmap()
    }.getOrNull()
}

fun updateConnState(conn: MutableState<Conn>, next: Conn, haptic: HapticFeedback) {
    // Compared before assignment, so the cue fires only on a Connecting to On change.
    if (next == Conn.On && conn.value == Conn.Connecting) haptic.performHapticFeedback(HapticFeedbackType.Confirm)
    conn.value = next
}

/**
 * An Err passes through unchanged; an Ok's JSON is replaced by its "url" string, and getString
 * throws if that key is absent.
 */
fun requestInvoice(context: Context, plan: String, period: String): Any? {
    val body = JSONObject().put("plan", plan).put("period", period).toString()
    val r = Account.call(context, "/stars/invoice", body)
    return when (r) {
        is Account.R.Err -> r
        is Account.R.Ok -> Account.R.Ok((r.v as JSONObject).getString("url"))
    }
}
