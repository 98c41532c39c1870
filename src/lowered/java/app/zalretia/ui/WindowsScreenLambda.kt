/*
 * Implements four unrelated Compose content lambdas in one class, picking the branch by `kind` and
 * casting the four untyped fields to whatever that branch expects. Kind 0 forwards to
 * `PayRequestScreen` and kind 1 draws an `Image`. Kind 2 wraps content in a box that reports its
 * global position and then shows a context menu. Any other kind renders a red "Free up" link.
 * Callers must pair each kind with fields of the matching types, or the casts in `invoke` throw
 * `ClassCastException`.
 */
package app.zalretia.ui

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.text.contextmenu.provider.BasicTextContextMenuProvider
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.RulerKt
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.TextStyle

import app.zalretia.MainActivity.PositionedLambda
import app.zalretia.MainActivity.DismissMenuLambda
import app.zalretia.net.Account.Device
import app.zalretia.net.Account.PayRequest
import app.zalretia.net.Content

class WindowsScreenLambda(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val fourth: Any?,
    @JvmField val kind: Int
) : ((Any?, Any?) -> Any) {

    /**
     * The extra integer is dropped; only `kind` decides the behaviour.
     */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, ignored: Int, kind: Int) :
        this(first, second, third, fourth, kind)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composerArg: Any?, flagsArg: Any?): Any {
        val empty = Composer.Companion.Empty
        val unit = Unit
        // Only 0, 1 and 2 are matched explicitly; every other value, including negative ones,
        // takes the last branch.
        return when (kind) {
            0 -> {
                val request = first as PayRequest
                val plans = second as List<*>
                val firstAction = third as () -> Unit
                val secondAction = fourth as () -> Unit
                val composer = composerArg as GapComposer
                // Kinds 0 and 1 ignore `flagsArg` and pass a fixed value through
                // `updateChangedFlags` instead.
                WindowsKt.PayRequestScreen(request, plans, firstAction, secondAction, composer,
                    Updater.updateChangedFlags(3457))
                unit
            }
            1 -> {
                val painter = first as Painter
                val modifier = second as Modifier
                val alignment = third as Alignment
                val contentScale = fourth as ContentScale
                val composer = composerArg as GapComposer
                ImageKt.Image(painter, modifier, alignment, contentScale, composer, Updater.updateChangedFlags(57))
                unit
            }
            2 -> {
                val modifier = first as Modifier
                val state = second as MutableState<*>
                val content = third as ComposableLambdaImpl
                val provider = fourth as BasicTextContextMenuProvider
                val composer = composerArg as GapComposer
                val flags = flagsArg as Int
                // The branch is skipped only when bit 0 is clear and the low two bits equal 2,
                // meaning nothing changed.
                if (composer.shouldExecute(flags and 1, (flags and 3) != 2)) {
                    // This handler and the dismiss handler below occupy remembered slots in a
                    // fixed order around the node, so they must not be moved in or out of the
                    // node's group.
                    var onPositioned = composer.rememberedValue()
                    if (onPositioned === empty) {
                        onPositioned = PositionedLambda(state, 8)
                        composer.updateRememberedValue(onPositioned)
                    }
                    val positioned = RulerKt.onGloballyPositioned(modifier,
                        onPositioned as (LayoutCoordinates) -> Unit)
                    val boxPolicy: MeasurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion.TopStart, true)
                    val hashCode = composer.compositeKeyHashCode.hashCode()
                    val map = composer.currentCompositionLocalScope()
                    val materialized = AbsoluteAlignment.materializeModifier(composer, positioned)
                    val constructor = ComposeUiNode.Companion.Constructor
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, boxPolicy, ComposeUiNode.Companion.SetMeasurePolicy)
                    Updater.set_impl(composer, map, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                    Updater.set_impl(composer, hashCode, ComposeUiNode.Companion.SetCompositeKeyHash)
                    Updater.reconcile_impl(composer, ComposeUiNode.Companion.ApplyOnDeactivatedNodeAssertion)
                    Updater.set_impl(composer, materialized, ComposeUiNode.Companion.SetModifier)
                    // The content is composed inside the node, so it becomes the box's child, and
                    // the context menu is composed after it in the same box.
                    content.invoke(composer, 0)
                    var onDismiss = composer.rememberedValue()
                    if (onDismiss === empty) {
                        onDismiss = DismissMenuLambda(state, 7)
                        composer.updateRememberedValue(onDismiss)
                    }
                    // The dismiss handler is built around the same `state` as the position
                    // callback and is created only on first composition.
                    provider.ContextMenu(onDismiss as () -> Unit, composer, 6)
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                unit
            }
            else -> {
                val feedback = first as HapticFeedback
                val onFree = second as Function1<*, *>
                val device = third as Device
                val state = fourth as MutableState<*>
                val composer = composerArg as GapComposer
                val flags = flagsArg as Int
                if (composer.shouldExecute(flags and 1, (flags and 3) != 2)) {
                    val s = Content.t("more.free", "Освободить")
                    val style = TextStyle.`copy_p1EtxEg$default`(WindowsKt.link, Signal.danger, 0L, null, null,
                        0L, 0L, null, 16777214)
                    // The non-short-circuit `or` makes all three comparisons run on every pass,
                    // which keeps the composer's slot reads in the same order each time.
                    val changed = composer.changedInstance(feedback) or composer.changed(onFree) or
                        composer.changed(device)
                    var onClick = composer.rememberedValue()
                    // The handler is rebuilt when the feedback, callback or device changes, or on
                    // first composition; a change to `state` alone does not rebuild it.
                    if (changed || onClick === empty) {
                        val lambda = FreeDeviceClickLambda(feedback, onFree, device, state, 0)
                        composer.updateRememberedValue(lambda)
                        onClick = lambda
                    }
                    val clickAction = onClick as () -> Unit
                    // The 12dp padding is applied outside the clickable modifier, so the padded
                    // area is not part of the click target.
                    TextKt.Text_Nvy7gAk(s,
                        SizeKt.padding_3ABfNKs(ImageKt.`clickable_oSLSa3U$default`(Modifier.Companion,
                            false, null, clickAction, 15), 12.0f), 0L, 0L, 0L, null, 0L, 0, false, 0, 0, style,
                        composer, 0, 0, 131068)
                } else {
                    composer.skipToGroupEnd()
                }
                unit
            }
        }
    }
}
