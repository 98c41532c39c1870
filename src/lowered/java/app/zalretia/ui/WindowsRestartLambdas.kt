/*
 * Dispatches several two-argument callbacks by kind, each reading three untyped slots back with
 * casts. Kind 1 feeds a scroll delta to the outer nested scroll scope and keeps a running total of
 * what was consumed. Kind 4 emits a top-start Box layout node whose modifier reports global
 * positions. Every other kind restarts a named composable with fixed changed flags and ignores p2.
 * Secondary constructors reorder their arguments into the slots, so each one's order must match
 * the casts of the kind it sets.
 */
package app.zalretia.ui

import androidx.compose.foundation.gestures.ScrollingLogic
import androidx.compose.foundation.gestures.`ScrollingLogic$nestedScrollScope$1`
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.text.BasicTextKt
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.RulerKt
import androidx.compose.ui.node.ComposeUiNode
import app.zalretia.MainActivityLambda28
import app.zalretia.net.Account.Summary
import app.zalretia.net.BypassApps.Installed
import app.zalretia.net.Content.Msg
import java.util.HashMap
import kotlin.jvm.internal.Ref.FloatRef

/** Shared body for several two-argument lambdas; [kind] selects which one runs. */
@Suppress("UNCHECKED_CAST")
class WindowsRestartLambdas(val first: Any?, val second: Any?, val third: Any?, val kind: Int) : Function2<Any?, Any?, Any?> {

    /**
     * Fixes kind 9 with function, function1, then msg in the slots, the order the Bubble branch
     * casts back.
     */
    constructor(msg: Msg, function: () -> Unit, function1: () -> Unit, i: Int) : this(function, function1, msg, 9)

    /**
     * Fixes kind 8 with the function first and the Conn second, as the MainButton branch expects.
     */
    constructor(conn: Conn, function: () -> Unit, modifier: Modifier, i: Int) : this(function, conn, modifier, 8)

    /**
     * Lets a caller choose kind directly with slots in the given order; the extra Int is not
     * stored.
     */
    constructor(first: Any?, second: Any?, third: Any?, i: Int, kind: Int) : this(first, second, third, kind)

    /**
     * Puts the function first, the object second and the map third, the layout kinds 6 and 7 read
     * when AppRow and MineCard take second and third before first.
     */
    constructor(o: Any?, map: HashMap<*, *>, function: () -> Unit, i: Int, kind: Int) : this(function, o, map, kind)

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {
            0 -> {
                val composer = p1 as GapComposer
                RenewScreen(first as () -> Unit, second as () -> Unit, third as () -> Unit, composer,
                    Updater.updateChangedFlags(439))
            }
            1 -> {
                val consumed = first as FloatRef
                val logic = second as ScrollingLogic
                val nestedScope = third as `ScrollingLogic$nestedScrollScope$1`
                val value = p1 as Float
                // Subtracts what earlier calls already consumed before converting to an offset, so
                // a value of 10 after 4 consumed asks the outer scope for only 6, reversed first
                // when the logic requires it.
                val offset = logic.toOffset_tuRUvjQ(logic.reverseIfNeeded(value - consumed.element))
                val outer = nestedScope.`this$0`
                // The amount the outer scope actually scrolled is converted back to a float in the
                // same direction and added to consumed, so the next call sees the running total.
                val delta = logic.reverseIfNeeded(logic.toFloat_k_4lQ0M(outer.performScroll_3eAAhYA(outer.outerStateScope,
                    offset, 1)))
                consumed.element += delta
            }
            2 -> {
                val composer = p1 as GapComposer
                SizeKt.BoxWithConstraints(first as Modifier, second as Alignment, third as ComposableLambdaImpl, composer,
                    Updater.updateChangedFlags(3079))
            }
            3 -> {
                val composer = p1 as GapComposer
                BasicTextKt.CoreTextFieldRootBox(first as Modifier, second as TextFieldSelectionManager,
                    third as ComposableLambdaImpl, composer, Updater.updateChangedFlags(385))
            }
            4 -> {
                val modifier = first as Modifier
                val state = second as MutableState<*>
                val content = third as ComposableLambdaImpl
                val composer = p1 as GapComposer
                val changed = p2 as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    var onPositioned = composer.rememberedValue()
                    // The positioning callback is created once and never rebuilt, since it is
                    // compared only against Composer.Empty, so it keeps the state captured on
                    // first composition.
                    if (onPositioned === Composer.Empty) {
                        onPositioned = MainActivityLambda28(state, 6)
                        composer.updateRememberedValue(onPositioned)
                    }
                    val positioned = RulerKt.onGloballyPositioned(modifier, onPositioned as Function1<*, *>)
                    // Aligns children at top start; true makes children receive the Box's minimum
                    // constraints.
                    val policy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.TopStart, true)
                    val keyHash = composer.compositeKeyHashCode.hashCode()
                    val locals = composer.currentCompositionLocalScope()
                    val materialized = AbsoluteAlignment.materializeModifier(composer, positioned)
                    val constructor = ComposeUiNode.Constructor
                    // Emits a Box layout node holding the content
                    composer.startReusableNode()
                    // A node is created only while inserting; on recomposition the existing node
                    // is reused and the setters below update it.
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, policy, ComposeUiNode.SetMeasurePolicy)
                    Updater.set_impl(composer, locals, ComposeUiNode.SetResolvedCompositionLocals)
                    Updater.set_impl(composer, keyHash, ComposeUiNode.SetCompositeKeyHash)
                    Updater.reconcile_impl(composer, ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
                    Updater.set_impl(composer, materialized, ComposeUiNode.SetModifier)
                    // Content is composed between the node's start and end(true), so its nodes
                    // become the Box's children; it receives 0 as its flags, not p2.
                    content.invoke(composer, 0)
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            5 -> {
                val composer = p1 as GapComposer
                Field(first as String, second as (String) -> Unit, third as String, composer,
                    Updater.updateChangedFlags(49))
            }
            6 -> {
                val composer = p1 as GapComposer
                // Kinds 6 to 10 and the fallback pass updateChangedFlags(1), while kinds 0, 2, 3
                // and 5 pass their own fixed values.
                AppRow(second as Installed, third as HashMap<*, *>, first as () -> Unit, composer,
                    Updater.updateChangedFlags(1))
            }
            7 -> {
                val composer = p1 as GapComposer
                MineCard(second as List<*>, third as HashMap<*, *>, first as () -> Unit, composer,
                    Updater.updateChangedFlags(1))
            }
            8 -> {
                val composer = p1 as GapComposer
                MainButton(second as Conn, first as () -> Unit, third as Modifier, composer, Updater.updateChangedFlags(1))
            }
            9 -> {
                val composer = p1 as GapComposer
                Bubble(third as Msg, first as () -> Unit, second as () -> Unit, composer, Updater.updateChangedFlags(1))
            }
            else -> {
                val composer = p1 as GapComposer
                // Any kind not matched above, not only 10, reaches this branch and casts the slots
                // to Summary, a one-argument function and Pair, throwing ClassCastException if
                // they hold other types.
                FamilyCard(first as Summary, second as (Any?) -> Unit, third as Pair<*, *>, composer,
                    Updater.updateChangedFlags(1))
            }
        }
        return Unit
    }
}
