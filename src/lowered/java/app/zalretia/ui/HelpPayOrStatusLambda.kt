/*
 * Holds five unrelated bodies behind one three-argument function object, and kind picks the body.
 * Each body casts first and second to the values it needs. Kinds 0, 1 and 4 and the fallback
 * branch are composable content: they take the composer and changed flags as the second and third
 * arguments, and they skip when the composer reports no work. Kind 2 builds an animated magnifier
 * modifier and returns it. Kind 3 applies a typeface span to a range of a Spannable. Each branch
 * reads and writes its remembered slots in a fixed sequence, so those calls must keep their order
 * across recompositions.
 */
package app.zalretia.ui

import android.graphics.Typeface
import android.text.Spannable
import android.text.Spanned
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.contextmenu.ContextMenuColors
import androidx.compose.foundation.contextmenu.ContextMenuScope
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.text.AutoSizeStepBased
import androidx.compose.foundation.text.BasicTextKt
import androidx.compose.foundation.text.selection.SelectionMagnifierKt
import androidx.compose.foundation.text.selection.`SelectionMagnifierKt$$ExternalSyntheticLambda0`
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.Updater
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.android.style.TypefaceSpan
import androidx.compose.ui.text.font.FontFamilyResolverImpl
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.TypefaceResult
import androidx.compose.ui.text.AndroidParagraphIntrinsics
import androidx.compose.ui.text.TypefaceDirtyTrackerLinkedList
import androidx.compose.ui.unit.DpKt
import app.zalretia.net.Account
import app.zalretia.net.AppUpdateFourArgLambdas
import app.zalretia.net.Content
import kotlin.math.MathKt

/** Three-argument lambda shared by several screens; [kind] selects the body. */
class HelpPayOrStatusLambda(val kind: Int, val first: Any?, val second: Any?) : Function3<Any?, Any?, Any?, Any?> {

    /**
     * The casts are unchecked, so a kind paired with captures of the wrong types fails at the
     * cast. The first argument is read only by kind 3, and every branch except kind 2 returns
     * Unit.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(o: Any?, o1: Any?, o2: Any?): Any? {
        // This sentinel is compared by identity to tell a slot that was never written from one
        // that holds a stored value.
        val empty = Composer.Companion.Empty
        val unit = Unit
        when (kind) {
            0 -> {
                val items = first as List<*>
                val openOne = second as MutableState<*>
                val composer = o1 as GapComposer
                val changed = o2 as Int
                // The bits come from the caller's changed flags. When the composer decides there
                // is nothing to redo, the else branch calls skipToGroupEnd and the previous output
                // is kept.
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    if (items.isEmpty()) {
                        // Both branches open a replace group that the shared end(false) below
                        // closes. An empty list adds the placeholder text and a non-empty list
                        // adds an empty group, so the group structure stays balanced either way.
                        composer.startReplaceGroup(519706767)
                        TextKt.Text_Nvy7gAk(
                            Content.t("help.empty", "Здесь появятся ответы на частые вопросы."),
                            null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, WindowsKt.small, composer, 0, 12582912,
                            131070
                        )
                    } else {
                        composer.startReplaceGroup(-1068874837)
                    }
                    composer.end(false)
                    // The content lambda is rebuilt only when the list instance or the open-item
                    // state changes; otherwise the stored lambda is reused, so LazyColumn does not
                    // receive a new content function on every pass.
                    val invalid = composer.changedInstance(items) or composer.changed(openOne)
                    var content = composer.rememberedValue()
                    if (invalid || content === empty) {
                        content = WindowsKtLambda57(0, items, openOne)
                        composer.updateRememberedValue(content)
                    }
                    // LazyColumn is composed even when the list is empty, after the placeholder
                    // text, with the remembered lambda as its content.
                    MathKt.LazyColumn(
                        0, 511, null, null, null, null, null, composer, null, null, content as Function1<*, *>,
                        false, false
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
            1 -> {
                val builder = first as Function1<ContextMenuScope, Unit>
                val colors = second as ContextMenuColors
                val composer = o1 as GapComposer
                val changed = o2 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    var remembered = composer.rememberedValue()
                    // The scope is created on the first run at this position and then kept in the
                    // slot for later passes.
                    if (remembered === empty) {
                        remembered = ContextMenuScope()
                        composer.updateRememberedValue(remembered)
                    }
                    val scope = remembered as ContextMenuScope
                    // Clearing before the builder runs means each pass shows exactly the items the
                    // builder adds now; without it, items from earlier passes would pile up in the
                    // same scope.
                    scope.composables.clear()
                    builder.invoke(scope)
                    scope.`Content$foundation`(colors, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
            2 -> {
                val sourceCenter = first as Function0<Offset>
                val magnifier = second as Function1<Function0<Offset>, Modifier>
                val composer = o1 as GapComposer
                // This replace group is closed by end(false) just before the return, and the
                // remembered values inside it are read in this order on every pass.
                composer.startReplaceGroup(759876635)
                var remembered = composer.rememberedValue()
                if (remembered === empty) {
                    // The derived state is made once, so reading targetState tracks the states
                    // that sourceCenter reads instead of calling it anew each time.
                    remembered = Updater.derivedStateOf(sourceCenter)
                    composer.updateRememberedValue(remembered)
                }
                val targetState = remembered as State<*>
                var rememberedAnimatable = composer.rememberedValue()
                if (rememberedAnimatable === empty) {
                    // The Animatable starts at the current target, so the first frame shows the
                    // magnifier where it really is rather than animating in from elsewhere.
                    val packedValue = (targetState.value as Offset).packedValue
                    val initial = Offset(packedValue)
                    val converter = SelectionMagnifierKt.UnspecifiedSafeOffsetVectorConverter
                    val threshold = Offset(SelectionMagnifierKt.OffsetDisplacementThreshold)
                    rememberedAnimatable = Animatable(initial, converter, threshold, 8)
                    composer.updateRememberedValue(rememberedAnimatable)
                }
                val animatable = rememberedAnimatable as Animatable<*, *>
                val animatableChanged = composer.changedInstance(animatable)
                var effect = composer.rememberedValue()
                // The effect is rebuilt only when the Animatable instance changes. LaunchedEffect
                // is keyed on Unit, so it starts once while this call stays in the composition.
                if (animatableChanged || effect === empty) {
                    effect = `BypassScreenKt$BypassScreen$apps$2$1`(targetState, animatable, null, 12)
                    composer.updateRememberedValue(effect)
                }
                Updater.LaunchedEffect(composer, unit, effect as Function2<*, *, *>)
                val internalState = animatable.internalState
                val stateChanged = composer.changed(internalState)
                var center = composer.rememberedValue()
                // center is a lambda that reads the Animatable's internal state. It is handed to
                // magnifier, so the modifier reads the animated offset lazily, and this branch
                // returns that Modifier instead of Unit.
                if (stateChanged || center === empty) {
                    center = `SelectionMagnifierKt$$ExternalSyntheticLambda0`(internalState, 0)
                    composer.updateRememberedValue(center)
                }
                val modifier = magnifier.invoke(center as Function0<Offset>)
                composer.end(false)
                return modifier
            }
            3 -> {
                val spannable = first as Spannable
                val holder = second as AppUpdateFourArgLambdas
                val style = o as SpanStyle
                val start = o1 as Int
                val end = o2 as Int
                // A missing weight becomes FontWeight.Normal, and a missing style or synthesis
                // falls back to a fixed default before the resolver is called.
                val fontFamily = style.fontFamily
                val fontWeight = style.fontWeight
                val weight = fontWeight ?: FontWeight.Normal
                val fontStyle = style.fontStyle
                val styleValue = fontStyle?.value ?: 0
                val fontSynthesis = style.fontSynthesis
                val synthesisValue = fontSynthesis?.value ?: 65535
                val intrinsics = holder.captured as AndroidParagraphIntrinsics
                val result = (intrinsics.fontFamilyResolver as FontFamilyResolverImpl)
                    .resolve_DPcqOEQ(fontFamily, weight, styleValue, synthesisValue)
                val typeface: Typeface
                if (result !is TypefaceResult.Immutable) {
                    // Keep the mutable result so later font loads can be picked up.
                    val previous = intrinsics.resolvedTypefaces
                    // Each non-immutable result becomes the new head of the intrinsics' linked
                    // list, with the previous head behind it, so earlier entries stay reachable
                    // from resolvedTypefaces.
                    val tracker = TypefaceDirtyTrackerLinkedList(result, previous)
                    intrinsics.resolvedTypefaces = tracker
                    typeface = tracker.typeface
                } else {
                    // An immutable result already carries its final Typeface and is not added to
                    // the tracker list.
                    typeface = result.value as Typeface
                }
                // Exclusive at both ends, so text inserted at either edge of
                // start..end does not take this typeface.
                spannable.setSpan(TypefaceSpan(0, typeface), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                return unit
            }
            4 -> {
                val request = first as Account.PayRequest
                val detail = second as String
                val composer = o1 as GapComposer
                val changed = o2 as Int
                // Lays out a pay request in this order: a row with the status chip and the request
                // number, then the title with the detail, the exact price, a copy chip and a hint.
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    val vertical = Alignment.Companion.CenterVertically
                    val rowPolicy = RowKt.rowMeasurePolicy(SizeKt.Start, vertical, composer, 48)
                    val hashCode = composer.compositeKeyHashCode.hashCode()
                    val locals = composer.currentCompositionLocalScope()
                    val companion = Modifier.Companion
                    val rowModifier = AbsoluteAlignment.materializeModifier(composer, companion)
                    val factory = ComposeUiNode.Companion.Constructor
                    // Builds the Row's layout node by hand. A new node is created while inserting,
                    // otherwise the existing node is reused, and then the measure policy, locals,
                    // key hash and modifier are written to it.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(factory)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, rowPolicy, ComposeUiNode.Companion.SetMeasurePolicy)
                    Updater.set_impl(composer, locals, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                    Updater.set_impl(composer, hashCode, ComposeUiNode.Companion.SetCompositeKeyHash)
                    Updater.reconcile_impl(composer, ComposeUiNode.Companion.ApplyOnDeactivatedNodeAssertion)
                    Updater.set_impl(composer, rowModifier, ComposeUiNode.Companion.SetModifier)
                    val saidSent = request.saidSent
                    val amountKop = request.amountKop
                    val chipKey: String
                    val chipText: String
                    // saidSent switches the chip between the checking text and the waiting text;
                    // both use Signal.attention.
                    if (saidSent) {
                        chipKey = "pay.chip_checking"
                        chipText = "Проверяем перевод"
                    } else {
                        chipKey = "pay.chip_waiting"
                        chipText = "Ждём перевод"
                    }
                    WindowsKt.Chip_RPmYEkk(Content.t(chipKey, chipText), Signal.attention, composer, 0)
                    // The weighted spacer fills the free width and pushes the number to the end of
                    // the row.
                    SizeKt.Spacer(composer, LayoutWeightElement(1.0f, true))
                    val number = "№" + request.id
                    val small = WindowsKt.small
                    val numberStyle = TextStyle.`copy_p1EtxEg$default`(
                        small, 0L, DpKt.getSp(17), null, null, 0L, 0L, null, 16777213
                    )
                    TextKt.Text_Nvy7gAk(
                        number, SizeKt.`padding_qDBjuR0$default`(companion, 8.0f, 0.0f, 0.0f, 0.0f, 14),
                        0L, 0L, 0L, null, 0L, 0, false, 1, 0, numberStyle, composer, 48, 27648, 106492
                    )
                    // end(true) closes the row node opened above, so the texts that follow sit
                    // below the row, not inside it.
                    composer.end(true)
                    val line = request.title + " · " + detail
                    val lineStyle = TextStyle.`copy_p1EtxEg$default`(
                        small, 0L, DpKt.getSp(17), null, null, 0L, DpKt.getSp(24), null, 16646141
                    )
                    TextKt.Text_Nvy7gAk(
                        line, SizeKt.`padding_qDBjuR0$default`(companion, 0.0f, 12.0f, 0.0f, 0.0f, 13),
                        0L, 0L, 0L, null, 0L, 0, false, 0, 0, lineStyle, composer, 48, 0, 131068
                    )
                    // The amount is kept in kopecks. For example, 123405 gives rubles 1234 and
                    // kopecks 5, and the kopecks are shown as ,05 after the ruble text.
                    val rubles = amountKop / 100
                    val formatted = WindowsKt.rub(rubles)
                    // Drop the two-character currency suffix of the formatted rubles.
                    val cut = formatted.length - 2
                    // The count is clamped at zero, because take throws on a negative count;
                    // formatted text shorter than two characters gives an empty head.
                    val head = formatted.take(if (cut >= 0) cut else 0)
                    val kopecks = amountKop % 100
                    // Rebuilds the suffix as a comma, the kopecks padded to two digits, a no-break
                    // space and the ruble sign.
                    val price = head + "," + kopecks.toString().padStart(2, '0') + "\u00a0\u20bd"
                    val priceStyle = WindowsKt.priceStyle
                    val minSize = DpKt.getSp(24)
                    val maxSize = DpKt.getSp(40)
                    val step = DpKt.getSp(0.25)
                    // The price is auto-sized between 24 and 40 sp in 0.25 sp steps.
                    BasicTextKt.BasicText_RWo7tUw(
                        price, null, priceStyle, 0, false, 1, 0,
                        AutoSizeStepBased(minSize, maxSize, step), composer, 1769856, 410
                    )
                    // The copied value is built from rubles directly rather than from rub, so
                    // 123405 kopecks gives 1234,05 with no currency sign.
                    WindowsKt.CopyChip(
                        rubles.toString() + "," + kopecks.toString().padStart(2, '0'),
                        SizeKt.`padding_qDBjuR0$default`(companion, 0.0f, 10.0f, 0.0f, 0.0f, 13), composer, 48
                    )
                    val hint = Content.t(
                        "pay.exact_hint",
                        "Переведите ровно эту сумму, с копейками — по ней мы узнаем ваш перевод."
                    )
                    val hintStyle = TextStyle.`copy_p1EtxEg$default`(
                        small, 0L, DpKt.getSp(17), null, null, 0L, DpKt.getSp(24), null, 16646141
                    )
                    TextKt.Text_Nvy7gAk(
                        hint, SizeKt.`padding_qDBjuR0$default`(companion, 0.0f, 12.0f, 0.0f, 0.0f, 13),
                        0L, 0L, 0L, null, 0L, 0, false, 0, 0, hintStyle, composer, 48, 0, 131068
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
            else -> {
                // Shows a loading line until the summary state holds a value, then shows a
                // StatusCard for that summary.
                val onClick = first as Function0<Unit>
                val summaryState = second as State<*>
                val composer = o1 as GapComposer
                val changed = o2 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    val summary = summaryState.value as Account.Summary?
                    if (summary == null) {
                        composer.startReplaceGroup(1593331577)
                        val text = Content.t("more.loading", "Загружаем…")
                        val small = WindowsKt.small
                        TextKt.Text_Nvy7gAk(
                            text,
                            SizeKt.`padding_VpY3zN4$default`(Modifier.Companion, 0.0f, 8.0f, 1), 0L,
                            0L, 0L, null, 0L, 0, false, 0, 0, small, composer, 48, 12582912, 131068
                        )
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(1593480625)
                        // collectAsState runs only inside the non-null group, so its slot exists
                        // only while a summary is present.
                        val messages = Updater.collectAsState(Content.messages, composer)
                        val payRequest = summary.payRequest
                        // Details are computed only when the summary has a pay request, and
                        // StatusCard receives only whether they exist, not the details themselves.
                        val details = if (payRequest != null) {
                            WindowsKt.payDetails(payRequest, messages.value as List<Content.Msg>)
                        } else {
                            null
                        }
                        WindowsKt.StatusCard(summary, onClick, details != null, composer, 0)
                        composer.end(false)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
                return unit
            }
        }
    }
}
