/*
 * Binds a fixed set of card arguments into a two-argument composable function object. When
 * invoked, it casts the composer to GapComposer, derives changed flags from the stored mask, and
 * calls WindowsKt.MuonCard_iRkQZW0 with the stored values; the incoming flags are ignored.
 */
package app.zalretia.ui

import androidx.compose.foundation.layout.PaddingValuesImpl
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.graphics.Color

internal class MuonCardLambda(private val color: Color, private val contentPadding: PaddingValuesImpl, private val horizontalAlignment: BiasAlignment.Horizontal, private val content: ComposableLambdaImpl, private val changed: Int, private val defaults: Int) : Function2<Composer?, Int, Unit> {

    override operator fun invoke(composerArg: Composer?, flags: Int) {
        val composer = composerArg as GapComposer
        // Setting bit 1 before updateChangedFlags means a stored mask of 0 is passed as 1.
        val changedFlags = Updater.updateChangedFlags(changed or 1)
        WindowsKt.MuonCard_iRkQZW0(color, contentPadding, horizontalAlignment, content, composer, changedFlags, defaults)
    }
}
