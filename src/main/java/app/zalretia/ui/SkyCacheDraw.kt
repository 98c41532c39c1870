/*
 * Builds the size-dependent sky brushes inside a draw-with-cache block and returns a draw-behind
 * callback made from a SkyDraw instance. The colour States are read here, so a change to any of
 * them rebuilds the brushes along with a size change. The glow and breathe States are passed on
 * unread, so only SkyDraw reads them during each draw pass.
 */
package app.zalretia.ui

import androidx.compose.runtime.State
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Cache-draw block for the sky: builds the sky, haze and sun-glow brushes
 * for the current size and hands them to [SkyDraw].
 */
internal class SkyCacheDraw(
    private val skyStop1: State<Color>,
    private val skyStop2: State<Color>,
    private val skyStop3: State<Color>,
    private val skyStop4: State<Color>,
    private val horizon: Float,
    private val hazeColor: State<Color>,
    private val hazeAlpha: State<Float>,
    private val sunColor: State<Color>,
    private val sunGlowColor: State<Color>,
    private val off: Boolean,
    private val glow: State<Float>,
    private val breathe: State<Float>,
) : (CacheDrawScope) -> DrawResult {
    override fun invoke(cs: CacheDrawScope): DrawResult {
        val width = cs.size.width
        val height = cs.size.height
        // The gradient spans absolute y from 0 to horizon, not the full height. With horizon =
        // 1000 px, skyStop1 sits at y = 400, skyStop2 at 680 and skyStop3 at 900.
        val sky = Brush.verticalGradient(
            0f to Color(0xFF050A1C),
            0.4f to skyStop1.value,
            0.68f to skyStop2.value,
            0.9f to skyStop3.value,
            1f to skyStop4.value,
            startY = 0f,
            endY = horizon,
        )
        // The haze starts at 45% of the height. With height = 2000, groundY = 900. SkyDraw draws
        // the haze only when horizon lies below this line.
        val groundY = height * 0.45f
        val ground = Brush.verticalGradient(
            0f to Color.Transparent,
            1f to hazeColor.value.copy(alpha = hazeAlpha.value),
            startY = groundY,
            endY = horizon,
        )
        // The sun sits mid-width on the horizon line. Its radius is 1.1 × width, so width 1080
        // gives 1188 px. The glow reaches zero alpha at 0.55 of that radius, about 653 px, before
        // SkyDraw's vertical squash.
        val sunCenter = Offset(width / 2f, horizon)
        val sunRadius = width * 1.1f
        val sunShader = Brush.radialGradient(
            0f to sunColor.value.copy(alpha = 0.9f),
            0.25f to sunGlowColor.value.copy(alpha = 0.4f),
            0.55f to sunGlowColor.value.copy(alpha = 0f),
            center = sunCenter,
            radius = sunRadius,
        )
        // skyStop4 is handed over as the State itself rather than its value. SkyDraw reads it in
        // the draw phase to fill the area below the horizon.
        return cs.onDrawBehind(
            SkyDraw(
                sky,
                width,
                horizon,
                skyStop4,
                height,
                groundY,
                ground,
                sunCenter,
                sunShader,
                sunRadius,
                off,
                glow,
                breathe,
            )
        )
    }
}
