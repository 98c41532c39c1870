package app.zalretia.ui

import androidx.compose.runtime.MutableState
import app.zalretia.net.Content

/** Sends [text]: as a reply to [to] when set, else as a plain message. The draft clears
 *  only when the send returns no error. */
suspend fun sendMessage(
    to: Content.Msg?,
    reply: suspend (Long, String) -> String?,
    text: String,
    write: suspend (String) -> String?,
    draft: MutableState<String>,
    replyTo: MutableState<Content.Msg?>,
    error: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    val err = if (to != null) reply(to.id, text) else write(text)
    if (err == null) {
        // Only the sent text leaves the draft; what was typed while it was sending stays.
        draft.value = draft.value.trimStart().removePrefix(text).trimStart()
        replyTo.value = null
    } else error.value = err
    // This runs whether or not the send failed. After an error, the draft and reply target stay in
    // place so the user can retry.
    sending.value = false
}
