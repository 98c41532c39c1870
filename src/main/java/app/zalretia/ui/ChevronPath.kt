/*
 * Adds an open two-segment chevron to the given path, using fixed coordinates multiplied by the
 * float scale.
 */
package app.zalretia.ui

import androidx.compose.ui.graphics.AndroidPath

/** Draws a chevron pointing up or down, scaled by the given factor. */
class ChevronPath(val up: Boolean) : Function2<Any?, Any?, Any?> {

    /**
     * For example, up with scale 2 moves to (12, 30) and then draws lines to (24, 18) and (36,
     * 30); down swaps the y values 9 and 15.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val path = p1 as AndroidPath
        val v = p2 as Float
        if (up) {
            path.moveTo(6.0f * v, 15.0f * v)
            path.lineTo(12.0f * v, 9.0f * v)
            path.lineTo(18.0f * v, 15.0f * v)
        } else {
            path.moveTo(6.0f * v, 9.0f * v)
            path.lineTo(12.0f * v, 15.0f * v)
            path.lineTo(18.0f * v, 9.0f * v)
        }
        return Unit
    }
}
