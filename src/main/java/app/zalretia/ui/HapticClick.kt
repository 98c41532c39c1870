package app.zalretia.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/**
 * `() -> Unit` wrapper shared by two call sites, selected by [kind]: it performs a haptic feedback
 * and then runs [openChange]. Both kinds behave alike.
 */
class HapticClick(
    val haptic: HapticFeedback,
    val openChange: () -> Unit,
    val kind: Int,
) : () -> Unit {

    override fun invoke() {
        when (kind) {
            0 -> {
                // Feedback happens before openChange, so it still fires if openChange throws.
                haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                openChange()
            }

            else -> {
                haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                openChange()
            }
        }
    }
}
