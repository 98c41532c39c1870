package app.zalretia.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.unit.dp

/**
 * `DrawScope.() -> Unit` that, when [withTrail] is set, draws two filled rounded rectangles in
 * [Night.trail] around the drawing area, each grown by its spread (in dp) and faded by its alpha.
 */
class TrailGlowDraw(val withTrail: Boolean) : (DrawScope) -> Unit {

    override fun invoke(scope: DrawScope) {
        if (withTrail) {
            // The wider, fainter 9 dp ring is drawn first and the 4 dp ring on top of it.
            for (t in listOf(
                Pair(9f, 0.022f),
                Pair(4f, 0.035f)
            )) {
                val s = t.component1()
                val alpha = t.component2()
                // At density 2, 9 dp gives 18 px: the rect starts at x −18 and is 36 px wider and
                // taller than the area.
                val spread = with(scope) { s.dp.toPx() }
                val color = Night.trail.copy(alpha = alpha)
                // The +4 dp moves both rings down, so with 18 px spread the top is −18 + 8 = −10
                // px.
                val top = -spread + with(scope) { 4.dp.toPx() }
                val height = scope.size.height + 2f * spread
                // This is half the grown height, so both ends are fully round.
                val cornerRadius = scope.size.height / 2f + spread
                scope.drawRoundRect(
                    color = color,
                    topLeft = Offset(-spread, top),
                    size = Size(scope.size.width + 2f * spread, height),
                    cornerRadius = CornerRadius(cornerRadius, cornerRadius),
                    style = Fill
                )
            }
        }
    }
}
