/*
 * Draws the landscape paths from a LandGeo, from farthest to nearest, with the brushes
 * GroundCacheDraw prepared. It reads the animated States on every frame. glowAlpha, fed by off,
 * glow and breathe, scales both rims. When the trail is enabled, trailAlpha fades the trail and its
 * halo, and trailLevel and glowLevel drive a bright band whose brush is rebuilt each frame.
 */
package app.zalretia.ui

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp

/**
 * Draw-phase block for the landscape built by [GroundCacheDraw]. The
 * pulse and trail amplitudes stay State-backed and are read here, inside
 * the draw phase.
 */
internal class GeoDraw(
    private val geo: LandGeo,
    private val farGradient: Brush,
    private val backGradient: Brush,
    private val rimGradient: Brush,
    private val rimStroke: Stroke,
    private val frontGradient: Brush,
    private val trailEnabled: Boolean,
    private val trailAlpha: State<Float>,
    private val haloColor: Color,
    private val trailGradient: Brush,
    private val trailLevel: State<Float>,
    private val glowLevel: State<Float>,
    private val horizon: Float,
    private val groundHeight: Float,
    private val off: Boolean,
    private val glow: State<Float>,
    private val breathe: State<Float>,
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) = with(scope) {
        // far-most → nearest, each layer with its own gradient
        drawPath(geo.far, farGradient)
        // Each layer is drawn over the one before it, so the back layer hides the far layer
        // wherever they overlap.
        drawPath(geo.back, backGradient)
        // pulsing horizon rim
        val rimAlpha = 0.55f * glowAlpha(off, glow, breathe)
        drawPath(geo.backRim, rimGradient, alpha = rimAlpha, style = rimStroke)
        drawPath(geo.front, frontGradient)
        // The front rim uses 0.7 of the glow alpha, against 0.55 for the back rim. The front layer
        // is drawn after the back rim and can therefore cover it.
        drawPath(geo.frontRim, rimGradient, alpha = 0.7f * glowAlpha(off, glow, breathe), style = rimStroke)
        if (trailEnabled) {
            val a = trailAlpha.value
            drawPath(geo.trail, Color(0xFF15253A)) // base wake
            // Halo alpha grows with the square of a. At a = 1 each halo path gets 0.015, and at a
            // = 0.5 it gets 0.00375. Overlapping halo paths add up.
            for (b in geo.halo) drawPath(b, color = haloColor, alpha = 0.015f * a * a)
            drawPath(geo.trail, brush = trailGradient, alpha = a)
            val level = trailLevel.value
            // Below a level of 0.01 the band is skipped entirely, which also saves building its
            // brush.
            if (level > 0.01f) {
                val g = glowLevel.value
                // Bright band on the trail below the horizon; it moves up toward
                // the horizon as g grows, fading in early and out again late.
                val eyeR = 1.1f / (11f * g + 1f) * groundHeight
                // With groundHeight = 1000: at g = 0, eyeR = 1100, which puts the band below the
                // bottom edge. At g = 0.5, eyeR ≈ 169. At g = 1, eyeR ≈ 92.
                val bandY = horizon + eyeR
                // The band's half-thickness: 2 dp plus 22% of eyeR. At density 3 with
                // eyeR = 169, it is 6 + 37.2 = 43.2 px.
                val halfThickness = density * 2f + eyeR * 0.22f
                // rise reaches 1 once g reaches 0.125. fall stays at 0 until g = 0.6 and reaches 1
                // at g = 1.
                val rise = (8f * g).coerceIn(0f, 1f)
                val fall = ((g - 0.6f) * 2.5f).coerceIn(0f, 1f)
                // smoothstep fade-out times smoothstep fade-in
                val ping = (1f - (3f - 2f * fall) * (fall * fall)) *
                    ((3f - rise * 2f) * (rise * rise))
                // For example, at g = 0.0625, rise = 0.5, so ping = 0.5. At g = 0.3, ping = 1. At
                // g = 0.8, fall = 0.5, so ping = 0.5. At g = 1, ping = 0. The final alpha is level
                // × ping.
                drawPath(
                    geo.trail,
                    brush = Brush.verticalGradient(
                        0f to Color.Transparent,
                        0.5f to lerp(haloColor, Color.White, 0.6f),
                        1f to Color.Transparent,
                        startY = bandY - halfThickness,
                        endY = bandY + halfThickness,
                    ),
                    alpha = level * ping,
                )
            }
        }
    }
}
