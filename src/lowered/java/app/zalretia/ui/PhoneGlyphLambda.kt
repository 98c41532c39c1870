/*
 * Composable lambda that draws the IconPhone glyph in the stored color, and calls skipToGroupEnd
 * when shouldExecute declines.
 */
package app.zalretia.ui

import androidx.compose.runtime.GapComposer

class PhoneGlyphLambda(
    val color: Long,
) : Function2<GapComposer, Int, Unit> {
    override fun invoke(composer: GapComposer, changed: Int) {
        if (composer.shouldExecute(changed and 0x1, changed and 0x3 != 0x2)) {
            Glyph(color, null, IconPhone, composer, 0x180, 0x2)
        }
        else {
            composer.skipToGroupEnd()
        }
    }
}
