package app.zalretia.ui

import androidx.compose.ui.graphics.AndroidPath
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

class WindowsLambda150(
    val fillPath: AndroidPath,
    val fillColor: Long,
    val strokePath: AndroidPath,
    val strokeColor: Long,
    val stroke: Stroke,
) : Function1<DrawScope, Unit> {
    override fun invoke(scope: DrawScope) {
        // Fill goes first so the stroke is painted over its edge. Only the second call passes the
        // stroke style.
        DrawScope.`drawPath_LG529CI$default`(scope, fillPath, fillColor, 0.0f, null, 0x3c)
        DrawScope.`drawPath_LG529CI$default`(scope, strokePath, strokeColor, 0.0f, stroke, 0x34)
    }
}
