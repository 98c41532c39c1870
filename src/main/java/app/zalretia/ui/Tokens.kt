package app.zalretia.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import com.myuon.app.R

/*
 * Shared design tokens: the emphasized easing curve, the Onest font family and the seat palette.
 */

/** Emphasized easing curve. */
val Emphasized = CubicBezierEasing(0.2f, 0.0f, 0.0f, 1.0f)

/** Onest in weights 400, 500 and 600, each set through the variable 'wght' axis. */
val Onest = FontFamily(
    onest(400), onest(500), onest(600)
)

/**
 * Builds one Onest resource font whose declared weight and variation setting both come from
 * wght, so weight matching and the rendered axis use the same value.
 */
fun onest(wght: Int): Font {
    val weight = FontWeight(wght)
    // Valid range is 1 to 1000 inclusive; 0 or 1001 throws IllegalArgumentException before any
    // font is created.
    if (1 > wght || wght >= 1001) {
        throw IllegalArgumentException("'wght' value must be in [1, 1000]. Actual: " + wght)
    }
    return Font(
        R.font.onest,
        weight = weight,
        variationSettings = FontVariation.Settings(FontVariation.weight(wght))
    )
}

/** Fixed seat palette, one color per seat index. */
val SeatColors = listOf(
    Color(0xFF3FE0D0),   // 0
    Color(0xFFFFB26B),   // 1
    Color(0xFFB9A2FF),   // 2
    Color(0xFF36F0A0),   // 3
    Color(0xFF7CC4FF),   // 4
    Color(0xFFFF9EC4)    // 5
)
