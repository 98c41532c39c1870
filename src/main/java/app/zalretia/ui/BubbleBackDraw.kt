package app.zalretia.ui

import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.ContentDrawScope

/** Builds the bubble background: a filled path plus an outline path inset by
 *  half the stroke width, drawn with a 1dp stroke. */
class BubbleBackDraw(val fillColor: Long, val strokeColor: Long, val outgoing: Boolean) : Function1<CacheDrawScope, DrawResult> {
    override fun invoke(scope: CacheDrawScope): DrawResult {
        // Sizes are in dp and become pixels here. Example: at density 2.75, r is 49.5px, tail 11px
        // and the stroke 2.75px.
        val r = 18f * scope.density
        val tail = 4f * scope.density
        val strokeWidth = 1f * scope.density
        return scope.onDrawWithContent(
                BubbleBackPaint(
                    bubbleBackPath(r, tail, scope, outgoing, 0f),
                    fillColor,
                    bubbleBackPath(r, tail, scope, outgoing, strokeWidth / 2f),
                    strokeColor,
                    Stroke(width = strokeWidth),
                ),
        )
    }
}

/** The draw-phase block: the fill, then the outline, then the bubble's content on top. */
class BubbleBackPaint(
    val fillPath: Path, val fillColor: Long, val strokePath: Path, val strokeColor: Long, val stroke: Stroke,
) : Function1<ContentDrawScope, Unit> {
    override fun invoke(scope: ContentDrawScope) {
        FillAndStrokeDraw(fillPath, fillColor, strokePath, strokeColor, stroke)(scope)
        scope.drawContent()
    }
}

/**
 * The bubble's outline, [inset] px inside the cache's size: corners of radius [r], but the lower
 * corner on the sender's side ([outgoing]: right, else left) only [tail], where the bubble points.
 */
fun bubbleBackPath(r: Float, tail: Float, scope: CacheDrawScope, outgoing: Boolean, inset: Float): Path {
    val big = CornerRadius(r)
    val small = CornerRadius(tail)
    return Path().apply {
        addRoundRect(
            RoundRect(
                inset, inset, scope.size.width - inset, scope.size.height - inset,
                topLeftCornerRadius = big,
                topRightCornerRadius = big,
                bottomRightCornerRadius = if (outgoing) small else big,
                bottomLeftCornerRadius = if (outgoing) big else small,
            ),
        )
    }
}
