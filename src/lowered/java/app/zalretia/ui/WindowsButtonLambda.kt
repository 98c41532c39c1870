package app.zalretia.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import kotlin.jvm.functions.Function2

/**
 * `(Composer, Int)`-shaped composable thunk shared by the Windows `PrimaryButton` and
 * `SecondaryButton` helpers, selected by [kind]: kind 0 calls the primary button, any other kind
 * the secondary one. Both get the two strings, the two flags, the click callback and the
 * changed/default bitmasks.
 */
class WindowsButtonLambda(
    val label: String,
    val tag: String,
    val enabled: Boolean,
    val glow: Boolean,
    val onClick: () -> Unit,
    val changed: Int,
    val flags: Int,
    val kind: Int,
) : Function2<Any?, Any?, Unit> {

    /**
     * p2 is ignored; the changed mask is rebuilt from the captured [changed] value.
     */
    override fun invoke(p1: Any?, p2: Any?) {
        when (kind) {
            // Only kind 0 gives the primary button; every other value, including negatives, gives
            // the secondary one.
            0 -> {
                val composer = p1 as GapComposer
                // Bit 0 is set on the captured mask before updateChangedFlags, and flags is passed
                // through unchanged as the default mask.
                val i = Updater.updateChangedFlags(changed or 1)
                PrimaryButton(
                    label,
                    tag,
                    enabled,
                    glow,
                    onClick,
                    composer,
                    i,
                    flags
                )
            }

            else -> {
                val composer = p1 as GapComposer
                val i = Updater.updateChangedFlags(changed or 1)
                SecondaryButton(
                    label,
                    tag,
                    enabled,
                    glow,
                    onClick,
                    composer,
                    i,
                    flags
                )
            }
        }
    }
}
