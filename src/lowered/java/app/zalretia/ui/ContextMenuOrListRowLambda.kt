/*
 * Wraps one of two composable bodies in a single two-argument function object, chosen by the
 * classId that each constructor sets. With classId 0 it passes the five stored values and the
 * composer to WindowsKt.ListRow. With any other value it builds a Box node. The node's modifier
 * reports its global position through a remembered MainActivityStateCallback, and the node holds
 * the stored content with the provider's context menu attached. The five untyped fields are cast
 * back to their real types in invoke, so each constructor's field order must match those casts.
 */
package app.zalretia.ui

import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.text.contextmenu.provider.BasicTextContextMenuProvider
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.RulerKt
import androidx.compose.ui.node.ComposeUiNode
import app.zalretia.MainActivityStateCallback

class ContextMenuOrListRowLambda : Function2<Any?, Any?, Any?> {
    /**
     * Selects the branch in invoke. The list-row constructor sets 0 and the context-menu
     * constructor sets 1, and any non-zero value takes the context-menu path.
     */
    var classId: Int
    var `first`: Any?
    var second: Any?
    var third: Any?
    var fourth: Function0<Unit>?
    var fifth: Any?

    constructor(
        modifier: Modifier?,
        value: MutableState<Any?>?,
        composableLambdaImpl: ComposableLambdaImpl?,
        basicTextContextMenuProvider: BasicTextContextMenuProvider?,
        function0: Function0<Unit>?,
    ) : super() {
        this.classId = 1
        this.`first` = modifier
        this.second = value
        // The composable content goes into fifth and the provider into third, which is the order
        // the else branch of invoke reads them back in.
        this.fifth = composableLambdaImpl
        this.third = basicTextContextMenuProvider
        this.fourth = function0
    }

    constructor(
        text: String?,
        secondaryText: String?,
        content: Function2<Any?, Any?, Any?>?,
        onClick: Function0<Unit>?,
        extraText: String?,
        changed: Int,
    ) : super() {
        this.classId = 0
        this.`first` = text
        this.second = secondaryText
        this.third = content
        this.fourth = onClick
        this.fifth = extraText
    }

    override fun invoke(
        p1: Any?,
        p2: Any?,
    ): Any? {
        when (classId) {
            0 -> {
                // Only the composer is taken from the call arguments; the flags passed on come
                // from Updater.updateChangedFlags(1).
                WindowsKt.ListRow(
                    `first` as String?,
                    second as String?,
                    third as Function2<Any?, Any?, Any?>?,
                    fourth,
                    fifth as String?,
                    p1 as GapComposer,
                    Updater.updateChangedFlags(1),
                )
            }

            else -> {
                val modifier = `first` as Modifier
                val state = second as MutableState<Any?>
                val content = fifth as ComposableLambdaImpl
                val provider = third as BasicTextContextMenuProvider
                val composer = p1 as GapComposer
                val changed = p2 as Int
                // shouldExecute receives bit 0 of changed and whether the low two bits differ from
                // 2. For changed = 2 the second argument is false, and for 0 or 3 it is true. When
                // the call returns false, the whole group is skipped with skipToGroupEnd.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // The callback is built once per slot. On the first pass rememberedValue
                    // returns Empty, so a MainActivityStateCallback over state is created and
                    // stored. Later recompositions reuse that same instance, which keeps the
                    // onGloballyPositioned modifier stable.
                    var callback = composer.rememberedValue()
                    if (callback === Composer.Companion.Empty) {
                        callback = MainActivityStateCallback(state, 7)
                        composer.updateRememberedValue(callback)
                    }
                    val positioned =
                        RulerKt.onGloballyPositioned(modifier, callback as Function1<LayoutCoordinates, Unit>)
                    // Box around the content, with the context menu attached.
                    val policy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion.TopStart, true)
                    val keyHash = composer.compositeKeyHashCode.hashCode()
                    val locals = composer.currentCompositionLocalScope()
                    val materialized = AbsoluteAlignment.materializeModifier(composer, positioned)
                    val constructor = ComposeUiNode.Companion.Constructor
                    // startReusableNode is balanced by the end(true) call below. Between them the
                    // node is created when inserting and reused otherwise. Its measure policy,
                    // locals, key hash and modifier are then set before any children are composed.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, policy, ComposeUiNode.Companion.SetMeasurePolicy)
                    Updater.set_impl(composer, locals, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                    Updater.set_impl(composer, keyHash, ComposeUiNode.Companion.SetCompositeKeyHash)
                    Updater.reconcile_impl(composer, ComposeUiNode.Companion.ApplyOnDeactivatedNodeAssertion)
                    Updater.set_impl(composer, materialized, ComposeUiNode.Companion.SetModifier)
                    // The content and then the context menu are composed as children of this Box
                    // node, so both are emitted before the node group closes.
                    content.invoke(composer, 0)
                    provider.ContextMenu(
                        fourth,
                        composer,
                        6,
                    )
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
        return Unit
    }
}
