/*
 * Wraps an UpdateRow call on the stored onClick as a composable lambda.
 */
package app.zalretia.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater

class UpdateRowLambda(ignored: Int, val kind: Int, val onClick: () -> Unit) :
    Function2<GapComposer, Int, Unit> {

    override operator fun invoke(composer: GapComposer, changed: Int) {
        // Both kind values make the identical call, with fixed flags from updateChangedFlags(1).
        when (kind) {
            0 -> {
                WindowsKt.UpdateRow(onClick, composer, Updater.updateChangedFlags(1))
            }

            else -> {
                WindowsKt.UpdateRow(onClick, composer, Updater.updateChangedFlags(1))
            }
        }
    }
}
