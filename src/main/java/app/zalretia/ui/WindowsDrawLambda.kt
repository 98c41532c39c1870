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
class WindowsDrawLambda(val withTrail: Boolean) : (DrawScope) -> Unit {

    override fun invoke(ts: DrawScope) {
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
                val spread = with(ts) { s.dp.toPx() }
                val color = Night.trail.copy(alpha = alpha)
                // The +4 dp moves both rings down, so with 18 px spread the top is −18 + 8 = −10
                // px.
                val top = -spread + with(ts) { 4.dp.toPx() }
                val height = ts.size.height + 2f * spread
                // This is half the grown height, so both ends are fully round.
                val cornerRadius = ts.size.height / 2f + spread
                ts.drawRoundRect(
                    color = color,
                    topLeft = Offset(-spread, top),
                    size = Size(ts.size.width + 2f * spread, height),
                    cornerRadius = CornerRadius(cornerRadius, cornerRadius),
                    style = Fill
                )
            }
        }
    }
}
