/*
 * Forwards an event on one chat message, with its kind and text, to Content.event.
 */
package app.zalretia

import app.zalretia.net.Content

fun emitContentEvent(context: android.content.Context, messageId: Long, kind: String, text: String?) {
    Content.event(context, messageId, kind, text)
}
