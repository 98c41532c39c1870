/*
 * Forwards a peer-addressed event with type and text to Content.event.
 */
package app.zalretia

import app.zalretia.net.Content

fun emitContentEvent(context: android.content.Context, peer: Long, type: String, text: String?) {
    Content.event(context, peer, type, text)
}
