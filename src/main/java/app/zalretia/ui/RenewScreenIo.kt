package app.zalretia.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import app.zalretia.net.Account
import app.zalretia.net.Content
import app.zalretia.requestInvoice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Corre el bloque fuera del hilo principal y devuelve lo que haya dado.
internal suspend fun <T> renewBlock(block: () -> T): T = withContext(Dispatchers.IO) { block() }

/**
 * Redeems the payment code in [input]: on success the input is cleared, [onDone] runs and [message]
 * says the subscription was renewed; on error the input stays and [message] holds the server's
 * phrase.
 */
internal suspend fun applyCode(context: Context, input: MutableState<String>, onDone: () -> Unit, message: MutableState<String?>) {
    val r = renewBlock {
        // The voucher code is trimmed before sending.
        when (val v = Account.call(context, "/voucher", JSONObject().put("code", input.value.trim()).toString())) {
            is Account.R.Err -> v
            is Account.R.Ok -> {
                // On success the account is refreshed before paid_until is returned.
                Account.refresh(context)
                Account.R.Ok((v.v as JSONObject).getLong("paid_until"))
            }
        }
    }
    message.value = when (r) {
        is Account.R.Ok -> {
            // The input is cleared and the callback runs only on success.
            input.value = ""
            onDone()
            Content.t("more.paid", "Готово, подписка продлена.")
        }
        is Account.R.Err -> r.text
    }
}

/**
 * A renew-screen account call: [block] runs on IO; then [message]
 * takes [okText] on success or the server's phrase, and [busy] is cleared.
 */
internal suspend fun renewAction(block: () -> Account.R, okText: String?, message: MutableState<String?>, busy: MutableState<Boolean>) {
    val r = renewBlock(block)
    message.value = when (r) {
        is Account.R.Ok -> okText
        is Account.R.Err -> r.text
    }
    busy.value = false
}

/**
 * An account call that changes the account (a pay request, a seat), followed by a refresh on
 * success. Blocking.
 */
internal fun callThenRefresh(context: Context, path: String, body: String): Account.R =
    when (val result = Account.call(context, path, body)) {
        is Account.R.Err -> result
        is Account.R.Ok -> {
            Account.refresh(context)
            Account.R.Ok(Unit)
        }
    }

/**
 * Telegram Stars: asks for an invoice for [plan] and [period] and opens its
 * address; an error goes to [message].
 */
internal suspend fun payByStars(context: Context, plan: String, period: String, message: MutableState<String?>) {
    when (val r = renewBlock { requestInvoice(context, plan, period) }) {
        is Account.R.Ok -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(r.v as String)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        is Account.R.Err -> message.value = r.text
    }
}
