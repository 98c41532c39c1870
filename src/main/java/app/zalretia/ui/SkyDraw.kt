/*
 * Paints the sky from brushes that SkyCacheDraw has already built. It draws, in order, the sky
 * gradient above the horizon, a solid fill below it, the haze band and then the squashed sun
 * bloom. Later drawing covers earlier drawing, so this order decides what shows through.
 */
package app.zalretia.ui

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform

/**
 * Draw-phase block for the sky built by [SkyCacheDraw]. The animated
 * fields ([glow], [breathe]) stay State-backed and are read here, inside
 * the draw phase.
 */
internal class SkyDraw(
    private val skyGradient: Brush,
    private val width: Float,
    private val horizon: Float,
    private val bottomColor: State<Color>,
    private val height: Float,
    private val groundY: Float,
    private val groundGradient: Brush,
    private val sunCenter: Offset,
    private val sunGradient: Brush,
    private val sunRadius: Float,
    private val off: Boolean,
    private val glow: State<Float>,
    private val breathe: State<Float>,
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) = with(scope) {
        // The rect extends 2 px past the horizon, so it overlaps the solid fill drawn next.
        drawRect(
            brush = skyGradient,
            size = Size(width, horizon + 2f),
        )
        // The fill uses the same colour as the sky gradient's last stop, so the colour carries on
        // unbroken across the horizon.
        drawRect(
            color = bottomColor.value,
            topLeft = Offset(0f, horizon),
            size = Size(width, height - horizon),
        )
        // haze band between groundY and the horizon
        if (horizon > groundY) drawRect(
            brush = groundGradient,
            topLeft = Offset(0f, groundY),
            size = Size(width, horizon - groundY + 4f),
        )
        // sun bloom, flattened vertically (× 0.42) around its center
        withTransform({ scale(1f, 0.42f, sunCenter) }) {
            // The radius is given in unscaled units, so the bloom appears 0.42 × sunRadius tall.
            // For example, 1188 gives about 499 px. The alpha comes from glowAlpha and is
            // recomputed on every draw.
            drawCircle(
                brush = sunGradient,
                radius = sunRadius,
                center = sunCenter,
                alpha = glowAlpha(off, glow, breathe),
            )
        }
    }
}
