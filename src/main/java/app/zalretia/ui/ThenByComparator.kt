/*
 * Breaks ties left by the given comparator using a second key chosen by classId: ownership or id
 * for Content.Msg, z-order or id for SemanticsNode. The suppression lets this file reach
 * LayoutNode internals.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.zalretia.ui

import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.semantics.SemanticsNode
import app.zalretia.net.Content

/** Falls back to a second ordering, chosen by [classId], when [comparator] finds a tie. */
class ThenByComparator(
    private val comparator: Comparator<Any?>,
    private val classId: Int = 1,
) : Comparator<Any?> {

    override fun compare(a: Any?, b: Any?): Int {
        val result = comparator.compare(a, b)
        return when {
            result != 0 -> result
            // false sorts before true, so on a tie messages not mine come first.
            classId == 0 -> compareValues(a = (a as Content.Msg).mine, b = (b as Content.Msg).mine)
            classId == 1 -> LayoutNode.ZComparator.compare((a as SemanticsNode).layoutNode, (b as SemanticsNode).layoutNode)
            classId == 2 -> compareValues(a = (a as SemanticsNode).id, b = (b as SemanticsNode).id)
            else -> compareValues(a = (a as Content.Msg).id, b = (b as Content.Msg).id)
        }
    }
}
