/*
 * Wraps a HelpScreen call as a composable lambda for the stored items, title and onBack.
 */
package app.zalretia.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater

class HelpScreenLambda(
    val items: List<*>,
    val title: String,
    val onBack: () -> Unit,
    ignored: Int,
    val kind: Int
) : Function2<GapComposer, Int, Unit> {

    override operator fun invoke(composer: GapComposer, changed: Int) {
        // Both kind values make the same call, with fixed flags from updateChangedFlags(385).
        when (kind) {
            0 -> {
                WindowsKt.HelpScreen(items, title, onBack, composer, Updater.updateChangedFlags(385))
            }

            else -> {
                WindowsKt.HelpScreen(items, title, onBack, composer, Updater.updateChangedFlags(385))
            }
        }
    }
}
