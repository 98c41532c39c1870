package app.zalretia.ui

import androidx.compose.foundation.layout.PaddingValuesImpl
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.graphics.Color

internal class MuonCardLambda(private val muonPriceKzt: Color, private val cnt: PaddingValuesImpl, private val startHour: BiasAlignment.Horizontal, private val clickable: ComposableLambdaImpl, private val Modifier: Int, private val fontFamily: Int) : Function2<Composer?, Int, Unit> {

    override operator fun invoke(pagerState: Composer?, black: Int) {
        val composer = pagerState as GapComposer
        // Bit 1 is set in the stored flags before they are normalized for the restarted call.
        val updateChangedFlags = Updater.updateChangedFlags(Modifier or 1)
        // Calls MuonCard again with exactly the captured arguments and default mask.
        WindowsKt.MuonCard_iRkQZW0(muonPriceKzt, cnt, startHour, clickable, composer, updateChangedFlags, fontFamily)
    }
}
