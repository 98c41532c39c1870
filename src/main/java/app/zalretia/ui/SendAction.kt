package app.zalretia.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import app.zalretia.net.Content.Msg
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SendAction(
    private val feedback: HapticFeedback,
    private val scope: CoroutineScope,
    private val draft: MutableState<String>,
    private val replyTo: MutableState<Msg?>,
    private val sending: MutableState<Boolean>,
    private val reply: suspend (Long, String) -> String?,
    private val write: suspend (String) -> String?,
    private val error: MutableState<String?>,
) : () -> Unit {

    override fun invoke() {
        feedback.performHapticFeedback(HapticFeedbackType.Confirm)
        // The trimmed draft and the reply target are read now, before launching, so later edits
        // don't change what is sent. Sending is raised before the coroutine starts.
        val text = draft.value.trim()
        val msg = replyTo.value
        sending.value = true
        scope.launch { sendMessage(msg, reply, text, write, draft, replyTo, error, sending) }
    }

}
