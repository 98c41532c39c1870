/*
 * Collects every unread message not marked mine into a separate list, then handles each in turn on
 * the IO dispatcher, so edits to msgs during the loop do not change which messages are handled.
 */
package app.zalretia

import androidx.compose.runtime.MutableState
import app.zalretia.net.Content
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun markUnreadMessagesRead(msgs: MutableState<List<Content.Msg>>, activity: MainActivity) {
    for (msg in ArrayList<Content.Msg>().also { list ->
        for (element in msgs.value) {
            if (!element.mine && !element.read) list.add(element)
        }
    }) {
        withContext(Dispatchers.IO) {
            Content.event(activity, msg.id, "read", null)
        }
    }
}
