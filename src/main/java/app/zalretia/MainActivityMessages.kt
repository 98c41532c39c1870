/*
 * The chat's calls as MainActivity makes them: a new message, the "shown" receipts, and the
 * message-event callback.
 */
package app.zalretia

import android.content.Context
import androidx.lifecycle.lifecycleScope
import app.zalretia.net.Content
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Sends [text] as a new chat message. Returns null on success, else the line to show. Blocks on
 * the network, so callers run it on IO.
 */
fun sendNewMessage(context: MainActivity, text: String): String? {
    val id: String? = context.getSharedPreferences("device", Context.MODE_PRIVATE).getString("device_id", null)
    // Without a saved device id nothing is sent, and the sign-in message text is
    // returned in place of a send result.
    if (id == null) return Content.t("err.signin", "Войдите заново.")
    return Content.sendText(context, "/v1/devices/" + id + "/messages/new", JSONObject().put("text", text.trim()).toString())
}

/**
 * Only messages that are neither mine nor read are collected, then reported as "shown" in list
 * order through [onEvent].
 */
fun reportShown(list: List<Content.Msg>, onEvent: (Long, String, String?) -> Unit) {
    for (m in list.filter { !it.mine && !it.read }) onEvent(m.id, "shown", null)
}

/** The message-event callback `(id, kind, text)`: the event is posted on IO in the activity's scope. */
fun MainActivity.messageEvent(): (Long, String, String?) -> Unit = { id, kind, text ->
    lifecycleScope.launch(Dispatchers.IO) { emitContentEvent(this@messageEvent, id, kind, text) }
}
