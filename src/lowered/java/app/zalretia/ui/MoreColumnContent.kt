/*
 * Draws a column body with a lazy list that takes the column's remaining weight, followed by a
 * text line only while the message state holds a non-null string. The list content lambda is
 * remembered in the composer and rebuilt only when one of the six actions, the state, the scope or
 * the context changes; listState is captured but not compared. The message line sits in a replace
 * group whose key differs per branch, so switching between null and text replaces that group's
 * contents.
 */
package app.zalretia.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import kotlin.math.MathKt
import kotlinx.coroutines.CoroutineScope

/** Column content: a weighted list followed by an optional message line. */
class MoreColumnContent(
    val firstAction: () -> Unit,
    state: MutableState<*>,
    val secondAction: () -> Unit,
    val thirdAction: () -> Unit,
    val fourthAction: () -> Unit,
    val fifthAction: () -> Unit,
    val sixthAction: () -> Unit,
    val scope: CoroutineScope,
    val context: Context,
    val listState: MutableState<*>,
    val message: MutableState<*>,
) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * Kept as read-only State although a MutableState is passed in; it goes to the list content
     * and is compared on recomposition.
     */
    val state: State<*> = state

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        val column = p1 as ColumnScopeInstance
        val composer = p2 as GapComposer
        var changed = p3 as Int
        // When the caller gave no flags for the column (bits 1 and 2 clear), the column itself is
        // compared: 4 marks it changed, 2 unchanged.
        if ((changed and 6) == 0) {
            changed = changed or if (composer.changed(column)) 4 else 2
        }
        // The body is skipped only when bits 1 and 4 are set and bit 0 is clear: changed = 18
        // skips, while 2 or 4 composes.
        if (composer.shouldExecute(changed and 1, (changed and 0x13) != 18)) {
            val modifier = ColumnScopeInstance.`weight$default`(column)
            val invalid = composer.changed(firstAction) or composer.changed(state) or composer.changed(secondAction) or
                composer.changed(thirdAction) or composer.changed(fourthAction) or composer.changed(fifthAction) or
                composer.changed(sixthAction) or composer.changedInstance(scope) or composer.changedInstance(context)
            var listContent = composer.rememberedValue()
            if (invalid || listContent === Composer.Empty) {
                listContent = WindowsLambda68(listState, firstAction, secondAction, state, thirdAction, fourthAction,
                    fifthAction, sixthAction, scope, context)
                composer.updateRememberedValue(listContent)
            }
            MathKt.LazyColumn(0, 510, null, null, null, null, null, composer, null, modifier, listContent as Function1<*, *>,
                false, false)
            // The value is cast to a nullable String, so a non-String in message throws
            // ClassCastException.
            val value = message.value as String?
            if (value == null) {
                composer.startReplaceGroup(254719352)
                composer.end(false)
            } else {
                composer.startReplaceGroup(254719353)
                // Gives the message 12 of vertical padding; mask 1 leaves the horizontal value at
                // its default.
                TextKt.Text_Nvy7gAk(value, SizeKt.`padding_VpY3zN4$default`(Modifier, 0f, 12f, 1), 0L, 0L, 0L, null,
                    0L, 0, false, 0, 0, small, composer, 48, 12582912, 131068)
                composer.end(false)
            }
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }
}
