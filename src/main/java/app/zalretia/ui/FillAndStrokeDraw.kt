/*
 * Draw callback that paints fillPath with fillColor, then outlines strokePath with stroke on top.
 * The packed Long colors become Color through toULong, and swapping the two calls would hide the
 * outline under the fill.
 */
package app.zalretia.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

class FillAndStrokeDraw(
    val fillPath: Path,
    val fillColor: Long,
    val strokePath: Path,
    val strokeColor: Long,
    val stroke: Stroke,
) : Function1<DrawScope, Unit> {
    override fun invoke(scope: DrawScope) {
        scope.drawPath(fillPath, Color(fillColor.toULong()))
        scope.drawPath(strokePath, Color(strokeColor.toULong()), style = stroke)
    }
}
