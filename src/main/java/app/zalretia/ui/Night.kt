/*
 * Holds the night theme's colours as ARGB constants that the screens share; glass and hairline are
 * partly transparent.
 */
package app.zalretia.ui

import androidx.compose.ui.graphics.Color

/** Цвета ночной темы. */
object Night {
    val bgBase     = Color(0xFF060B17)
    val glow       = Color(0xFF8AF5EA)
    val horizon    = Color(0xFFFFB26B)
    val trail      = Color(0xFF3FE0D0)
    val glass      = Color(0xB80F1A2E)
    /**
     * Faint white used for the 1 dp borders of the code field and the month/year switch.
     */
    val hairline   = Color(0x14FFFFFF)
    val text1      = Color(0xFFEEF3FA)
    val text2      = Color(0xFF9DAAC0)
    val text3      = Color(0xFF5F6C84)
}
