/*
 * Puts two unrelated behaviours behind one Function2, picked by classId. With 0 it composes a
 * Glyph that uses Night.trail and the stored function as its content, and it skips the work when
 * the composer reports no change. Any other value acts as a saver. It calls function with a
 * SaveableHolder and the second argument, checks every non-null item against the holder's
 * registry, and returns a copy of the list.
 */
package app.zalretia.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.saveable.SaveableHolder

class GlyphOrSaveableLambda(
    val classId: Int,
    val `function`: Function2<Any?, Any?, Any?>,
) : Function2<Any?, Any?, Any?> {
    override fun invoke(
        first: Any?,
        second: Any?,
    ): Any? {
        when (classId) {
            0 -> {
                val composer = first as GapComposer
                val changed = second as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    WindowsKt.Glyph_KTwxG1Y(
                        Night.trail,
                        null,
                        function,
                        composer,
                        0,
                        2,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }

            else -> {
                val holder = first as SaveableHolder
                val list = function.invoke(holder, second) as List<*>
                for (index in list.indices) {
                    val item = list[index]
                    if (item != null) {
                        val registry = holder.registry
                        if (registry != null && !registry.canBeSaved(item)) {
                            // The error names the failing index. When the holder has no registry,
                            // the check passes for every item.
                            throw IllegalArgumentException("item at index $index can't be saved: $item")
                        }
                    }
                }
                // An empty list is saved as null instead of as an empty ArrayList.
                return if (list.isNotEmpty()) ArrayList(list) else null
            }
        }
        return Unit
    }
}
