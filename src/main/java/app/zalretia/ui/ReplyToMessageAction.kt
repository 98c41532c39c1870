package app.zalretia.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import app.zalretia.net.Content

/** Starts a reply to [msg] and clears the error (only offered for messages that aren't mine). */
class ReplyToMessageAction(
    private val haptic: HapticFeedback,
    private val msg: Content.Msg,
    private val replyTo: MutableState<Content.Msg?>,
    private val error: MutableState<String?>,
) : () -> Unit {

    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // The reply target is set here, so the next send goes as a reply to this message. An older
        // error is cleared so it no longer shows.
        replyTo.value = msg
        error.value = null
    }
}
