package app.zalretia.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/** Plays a haptic tick unless [enabled] is set, then passes [value] to [onChange]. */
class HapticToggleAction(val enabled: Boolean, val feedback: HapticFeedback, val onChange: (Boolean) -> Unit, val value: Boolean) : Function0<Unit> {
    /**
     * onChange always gets value. enabled only decides whether the tick plays first.
     */
    override fun invoke() {
        if (!enabled) feedback.performHapticFeedback(HapticFeedbackType.SegmentTick)
        onChange(value)
    }
}
