/*
 * Holds the arguments for either a Screen call or a FlowRow call and replays them when invoked
 * with the composer passed as p1. Each constructor fills the same three untyped slots and two
 * ints, but in its own layout. invoke casts the slots back using the layout that matches kind. So
 * a kind and a constructor that don't match fail at the casts. Kinds 0 and 1 take the same path.
 */
package app.zalretia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import kotlin.jvm.functions.Function2

/**
 * `(Composer, Int)`-shaped composable thunk shared by three call sites in Windows, selected by [kind]:
 *
 * - kind 0 / 1: two strings, a click callback, a modifier and content forwarded to [Screen].
 * - kind 2: a modifier, the horizontal and vertical arrangements, the item alignment, two counts and
 *   content forwarded to `FlowRow`.
 */
class WindowsComposeLambda : Function2<Any?, Any?, Unit> {

    /**
     * The first constructor takes kind from its caller, while the second always sets it to 2.
     * invoke sends any value other than 0 or 1 to FlowRow.
     */
    val kind: Int
    /**
     * The types of leading, middle and trailing depend on kind, and the casts in invoke throw
     * ClassCastException when they disagree.
     */
    val leading: Any?
    val middle: Any?
    val trailing: Any?
    val modifier: Modifier
    val content: ComposableLambdaImpl
    /**
     * For Screen, leadingNumber holds the changed mask and trailingNumber the defaults. For
     * FlowRow, they hold maxItemsInEachRow and maxLines.
     */
    val leadingNumber: Int
    val trailingNumber: Int

    /** Shape for [Screen], kind 0 or 1. */
    constructor(
        title: String,
        onBack: () -> Unit,
        subtitle: String,
        modifier: Modifier,
        content: ComposableLambdaImpl,
        changed: Int,
        defaults: Int,
        kind: Int,
    ) {
        this.kind = kind
        this.leading = title
        this.middle = onBack
        this.trailing = subtitle
        this.modifier = modifier
        this.content = content
        this.leadingNumber = changed
        this.trailingNumber = defaults
    }

    /** Shape for `FlowRow` (kind 2); the last argument is ignored. */
    constructor(
        modifier: Modifier,
        horizontalArrangement: Arrangement.Horizontal,
        verticalArrangement: Arrangement.Vertical,
        verticalAlignment: BiasAlignment.Vertical,
        maxItemsInEachRow: Int,
        maxLines: Int,
        content: ComposableLambdaImpl,
        ignored: Int,
    ) {
        kind = 2
        this.modifier = modifier
        leading = horizontalArrangement
        trailing = verticalArrangement
        // middle receives the alignment and trailing the vertical arrangement, which is not the
        // parameter order. invoke reads them back with this same mapping.
        middle = verticalAlignment
        leadingNumber = maxItemsInEachRow
        trailingNumber = maxLines
        this.content = content
    }

    /**
     * p2 is never read, since every mask comes from captured values.
     */
    override fun invoke(p1: Any?, p2: Any?) {
        when (kind) {
            0 -> {
                val t = leading as String
                val onTap = middle as () -> Unit
                val s = trailing as String
                val composer = p1 as GapComposer
                // Setting the lowest bit before updateChangedFlags turns, for example, a changed
                // value of 6 into 7.
                val i = Updater.updateChangedFlags(leadingNumber or 1)
                Screen(
                    t,
                    onTap,
                    s,
                    modifier,
                    content,
                    composer,
                    i,
                    trailingNumber
                )
            }

            // This kind repeats the kind 0 steps exactly.
            1 -> {
                val t = leading as String
                val onTap = middle as () -> Unit
                val s = trailing as String
                val composer = p1 as GapComposer
                val i = Updater.updateChangedFlags(leadingNumber or 1)
                Screen(
                    t,
                    onTap,
                    s,
                    modifier,
                    content,
                    composer,
                    i,
                    trailingNumber
                )
            }

            else -> {
                val arrangement = leading as Arrangement.Horizontal
                val verticalAlignment = middle as BiasAlignment.Vertical
                val verticalArrangement = trailing as Arrangement.Vertical
                val composer = p1 as GapComposer
                // FlowRow gets a constant mask, so the ignored constructor argument changes
                // nothing here.
                val i = Updater.updateChangedFlags(1573303)
                FlowRow(
                    modifier,
                    arrangement,
                    verticalArrangement,
                    verticalAlignment,
                    leadingNumber,
                    trailingNumber,
                    content,
                    composer,
                    i
                )
            }
        }
    }
}
