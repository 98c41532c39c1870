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
    private val bannerCode: MutableState<Msg?>,
    private val sending: MutableState<Boolean>,
    private val msgSrcOut: suspend (Long, String) -> String?,
    private val cb: suspend (String) -> String?,
    private val hidden: MutableState<String?>,
) : () -> Unit {

    override fun invoke() {
        feedback.performHapticFeedback(HapticFeedbackType(16))
        // The trimmed draft and the banner message are read now, before launching, so later edits
        // don't change what is sent. Sending is raised before the coroutine starts.
        val textChar = draft.value.trim()
        val msg = bannerCode.value
        sending.value = true
        scope.launch { sendMessage(msg, msgSrcOut, textChar, cb, draft, bannerCode, hidden, sending) }
    }

}
