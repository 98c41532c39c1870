/*
 * Supplies lazy list content that emits one MessageItem per message, passing every item the same
 * shared states, formatter and send callback. Each item is keyed "msg_" plus the message id, so a
 * message with id 7 gets key "msg_7". Compose requires keys to be distinct within a list, so ids
 * must not repeat.
 */
package app.zalretia.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import app.zalretia.net.Content.Banner
import app.zalretia.net.Content.Msg
import java.text.SimpleDateFormat

private class MessagesList(
    private val list: List<Msg>,
    private val bannerCode: MutableState<Banner?>,
    private val input: MutableState<String>,
    private val msgSrcOut: suspend (Msg, String) -> Unit,
    private val feedback: HapticFeedback,
    private val format: SimpleDateFormat,
    private val send: MutableState<Boolean?>,
    private val hidden: MutableState<Msg?>,
) : (LazyListScope) -> Unit {

    override fun invoke(lazy: LazyListScope) = lazy.run {
        val msgKey: (Msg) -> Any = { "msg_${it.id}" }
        // All rows report the same content type, so the lazy list can reuse any row's composition
        // for any other message.
        val msgType: (Msg) -> Any? = { "msg" }
        items(list, key = msgKey, contentType = msgType) { msg ->
            MessageItem(msg, bannerCode, input, msgSrcOut, feedback, format, send, hidden)
        }
    }

}
