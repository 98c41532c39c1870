/*
 * Prepares the landscape for drawing: it keeps one LandGeo in a caller-owned single-slot array and
 * builds the layer, rim and trail brushes from the current size, horizon and colour States. It
 * then wraps them, together with the still-unread trail, pulse, glow and breathe States, in a
 * GeoDraw. Any colour State read here triggers a rebuild of these brushes. The geometry is rebuilt
 * only when width, height or horizon change.
 */
package app.zalretia.ui

import androidx.compose.runtime.State
import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp

/**
 * Cache-draw block for the landscape: reuses the cached [LandGeo] paths
 * while size and horizon stay the same, builds the layer gradients and
 * hands them to [GeoDraw].
 */
internal class GroundCacheDraw(
    private val geoCache: Array<LandGeo?>,
    private val horizon: Float,
    private val sceneColor: State<Color>,
    private val rimColor: State<Color>,
    private val sunColor: State<Color>,
    private val trailEnabled: Boolean,
    private val trailAlpha: State<Float>,
    private val trailLevel: State<Float>,
    private val glowLevel: State<Float>,
    private val off: Boolean,
    private val glow: State<Float>,
    private val breathe: State<Float>,
) : (CacheDrawScope) -> DrawResult {
    override fun invoke(cs: CacheDrawScope): DrawResult {
        val width = cs.size.width
        val height = cs.size.height
        // Reuse the cached geometry while size and horizon are unchanged.
        val geo = geoCache[0].let {
            // The floats are compared exactly, so any change in size or horizon, however small,
            // produces new geometry.
            if (it != null && it.w == width && it.h == height && it.hy == horizon) {
                it
            } else {
                // Storing the new geometry in slot 0 means a later rebuild caused only by a colour
                // change can reuse these paths.
                LandGeo(width, height, horizon).also { g -> geoCache[0] = g }
            }
        }
        // The scene tint is mixed in less for nearer layers: 0.3 and 0.12 for far, 0.12 for back
        // and 0.06 for front.
        val scene = sceneColor.value
        // The band is tied to width around the horizon. With width 1000 and horizon 800 it runs
        // from y = 500 to y = 850.
        val farFade = Brush.verticalGradient(
            0f to lerp(Color(0xFF16304A), scene, 0.3f),
            1f to lerp(Color(0xFF0C1C30), scene, 0.12f),
            startY = horizon - width * 0.3f,
            endY = width * 0.05f + horizon,
        )
        // With the same numbers, the band runs from y = 590 to y = 1050, extending deeper below
        // the horizon than the far layer's band.
        val backFade = Brush.verticalGradient( // atmospheric value-drop for depth
            0f to lerp(Color(0xFF0F2438), scene, 0.12f),
            1f to Color(0xFF070E1C),
            startY = horizon - width * 0.21f,
            endY = width * 0.25f + horizon,
        )
        // This is the only layer gradient that reaches the bottom edge, where it ends in
        // Night.bgBase. With the same numbers it starts at y = 640.
        val frontFade = Brush.verticalGradient(
            0f to lerp(Color(0xFF0B1B2E), scene, 0.06f),
            0.5f to Color(0xFF070F1E),
            1f to Night.bgBase,
            startY = horizon - width * 0.16f,
            endY = height,
        )
        // The brush is horizontal: it is transparent at 12% and 88% of the width, with full
        // rimColor at the centre. Outside that span the end stops repeat, so the rim stays
        // transparent toward both edges.
        val rimBrush = Brush.linearGradient(
            0f to Color.Transparent,
            0.5f to rimColor.value,
            1f to Color.Transparent,
            start = Offset(width * 0.12f, 0f),
            end = Offset(width * 0.88f, 0f),
        )
        // The stroke is 1.4 dp converted to pixels. At density 3 it is 4.2 px wide.
        val rimStroke = Stroke(width = cs.density * 1.4f, cap = StrokeCap.Round)
        val sun = sunColor.value
        // The glow colour is the sun colour moved 55% of the way toward white.
        val sunGlow = lerp(sun, Color.White, 0.55f)
        // The trail gradient runs from the horizon to the bottom. It is brightest at the horizon,
        // holds the plain sun colour at 30% of the way down, and is half-darkened at the bottom.
        val sunGradient = Brush.verticalGradient(
            0f to sunGlow,
            0.3f to sun,
            1f to lerp(sun, Color(0xFF0A1A2C), 0.5f),
            startY = horizon,
            endY = height,
        )
        // height - horizon is passed as the ground height, which GeoDraw uses to place its moving
        // band.
        return cs.onDrawBehind(
            GeoDraw(
                geo,
                farFade,
                backFade,
                rimBrush,
                rimStroke,
                frontFade,
                trailEnabled,
                trailAlpha,
                sun,
                sunGradient,
                trailLevel,
                glowLevel,
                horizon,
                height - horizon,
                off,
                glow,
                breathe,
            )
        )
    }
}
