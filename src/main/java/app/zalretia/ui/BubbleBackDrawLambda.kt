package app.zalretia.ui

import androidx.compose.ui.draw.CacheDrawScope
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.node.`NodeChainKt$fillVector$1`

/** Builds the bubble background: a filled path plus an outline path inset by
 *  half the stroke width, drawn with a 1dp stroke. */
class BubbleBackDrawLambda(val fillColor: Long, val strokeColor: Long, val outgoing: Boolean) : Function1<CacheDrawScope, DrawResult> {
    override fun invoke(`$this$drawWithCache`: CacheDrawScope): DrawResult {
        // Sizes are in dp and become pixels here. Example: at density 2.75, r is 49.5px, tail 11px
        // and the stroke 2.75px.
        val r = 18f * `$this$drawWithCache`.density
        val tail = 4f * `$this$drawWithCache`.density
        val strokeWidth = 1f * `$this$drawWithCache`.density
        return `$this$drawWithCache`.onDrawWithContent(
            `NodeChainKt$fillVector$1`(
                6,
                BubbleBackPaintLambda(
                    bubbleBackPath(r, tail, `$this$drawWithCache`, outgoing, 0f),
                    fillColor,
                    bubbleBackPath(r, tail, `$this$drawWithCache`, outgoing, strokeWidth / 2f),
                    strokeColor,
                    Stroke(width = strokeWidth),
                ),
            ),
        )
    }
}
