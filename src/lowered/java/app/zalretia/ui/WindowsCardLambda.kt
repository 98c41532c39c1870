/*
 * Draws a payment-code card, with classId choosing the body that runs. Class 0 draws the outer
 * MuonCard and hands it a remembered content lambda, which is a new WindowsCardLambda holding the
 * same captured state with classId 1. Any other classId draws the content: a heading, a hint, and
 * a row with a text field and an apply label. The input state feeds the field value and the apply
 * label's enabled flag, and the field's change handler writes back to it. Inside the row, the node
 * steps must run in order: start the reusable node, create or reuse it, apply the setters, then
 * call end(true).
 */
package app.zalretia.ui

import android.content.Context

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.foundation.text.BasicTextFieldKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.TextStyle

import app.zalretia.MainActivityLambda28
import app.zalretia.net.Content

import kotlinx.coroutines.CoroutineScope

/**
 * scope, ctx and onDone are used only to build the apply handler, and visible is only passed into
 * that handler; all five are copied into the nested instance as they are.
 */
internal class WindowsCardLambda(private val scope: CoroutineScope, private val ctx: Context, private val onDone: () -> Unit, private val input: MutableState<String>, private val visible: MutableState<Boolean>, private val classId: Int) : Function3<Any?, Composer?, Int, Unit> {

    override operator fun invoke(columnScope: Any?, composerArg: Composer?, flags: Int) {
        val composer = composerArg as GapComposer
        when (classId) {
            0 -> {
                // Outer card: hosts the payment-code content built by the second branch
                if (composer.shouldExecute(flags and 1, (flags and 0x11) != 16)) {
                    // Passing null for color, padding and alignment leaves them to MuonCard; the
                    // content lambda is remembered under a fixed key, so the nested classId 1
                    // instance is reused across recompositions.
                    WindowsKt.MuonCard_iRkQZW0(null, null, null,
                        Expect_jvmKt.rememberComposableLambda(1301066976,
                            WindowsCardLambda(scope, ctx, onDone, input, visible, 1), composer),
                        composer, 3072, 7)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                // This branch runs for every classId other than 0, not only 1.
                if (composer.shouldExecute(flags and 1, (flags and 0x11) != 16)) {
                    TextKt.Text_Nvy7gAk(Content.t("renew.code", "Кодом оплаты"), null, 0L, 0L,
                        0L, null, 0L, 0, false, 0, 0, WindowsKt.h2, composer, 0, 12582912, 131070)
                    val hint = Content.t("renew.code_where", "Код на месяц или на год продаём мы и доверенные продавцы. Напишите нам в «Сообщениях» — подскажем.")
                    val small: TextStyle = WindowsKt.small
                    val companion = Modifier.Companion
                    TextKt.Text_Nvy7gAk(hint, SizeKt.`padding_qDBjuR0$default`(companion, 0.0f, 6.0f, 0.0f, 0.0f, 13),
                        0L, 0L, 0L, null, 0L, 0, false, 0, 0, small, composer, 48, 12582912, 131068)
                    val rowModifier = SizeKt.`padding_qDBjuR0$default`(SizeKt.fillMaxWidth(companion, 1.0f), 0.0f,
                        12.0f, 0.0f, 0.0f, 13)
                    val vertical = Alignment.Companion.CenterVertically
                    val rowPolicy = RowKt.rowMeasurePolicy(SizeKt.Start, vertical, composer, 48)
                    // The key hash, composition locals and materialized modifier are gathered
                    // before the node starts, because the setters below apply them to it.
                    val keyHash = composer.compositeKeyHashCode.hashCode()
                    val locals = composer.currentCompositionLocalScope()
                    val materialized = AbsoluteAlignment.materializeModifier(composer, rowModifier)
                    val nodeFactory = ComposeUiNode.Companion.Constructor
                    // Row layout node: create or reuse, then apply policy, locals, key hash and modifier
                    composer.startReusableNode()
                    // inserting is true on the first composition, so a new layout node is created;
                    // on later passes the existing node is reused.
                    if (composer.inserting) {
                        composer.createNode(nodeFactory)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, rowPolicy, ComposeUiNode.Companion.SetMeasurePolicy)
                    Updater.set_impl(composer, locals, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                    Updater.set_impl(composer, keyHash, ComposeUiNode.Companion.SetCompositeKeyHash)
                    Updater.reconcile_impl(composer, ComposeUiNode.Companion.ApplyOnDeactivatedNodeAssertion)
                    Updater.set_impl(composer, materialized, ComposeUiNode.Companion.SetModifier)
                    // Reading input.value during composition ties this body to that state, so a
                    // change to the text recomposes it.
                    val value = input.value
                    val body: TextStyle = WindowsKt.body
                    val cursorColor = SolidColor(Night.trail)
                    // A weight of 1 makes the field take the width left after the 12-unit spacer
                    // and the apply label; it is clipped to a 12-radius rounded shape, filled with
                    // bgBase, given a 1-width hairline border and padded 12 inside.
                    val fieldModifier = SizeKt.padding_3ABfNKs(ImageKt.border_xT4_qwU(ImageKt.background_bw27NRU(ClipKt.clip(LayoutWeightElement(1.0f,
                        true), RoundedCornerShapeKt.RoundedCornerShape_0680j_4(12.0f)), Night.bgBase,
                        ColorKt.RectangleShape), 1.0f, Night.hairline,
                        RoundedCornerShapeKt.RoundedCornerShape_0680j_4(12.0f)), 12.0f)
                    var onValueChange = composer.rememberedValue()
                    val empty = Composer.Companion.Empty
                    // The handler is built only when the slot still holds Composer.Empty, which is
                    // the first pass; after that the remembered object is reused.
                    if (onValueChange === empty) {
                        onValueChange = MainActivityLambda28(input, 14)
                        composer.updateRememberedValue(onValueChange)
                    }
                    @Suppress("UNCHECKED_CAST")
                    BasicTextFieldKt.BasicTextField(value, onValueChange as (String) -> Unit, fieldModifier, false, body, null, null, true,
                        0, 0, null, null, cursorColor, null, composer, 100859952, 48856)
                    SizeKt.Spacer(composer, SizeKt.size_3ABfNKs(companion, 12.0f))
                    val applyLabel = Content.t("more.apply", "Применить")
                    val link: TextStyle = WindowsKt.link
                    val applyModifier = ClipKt.clip(companion,
                        RoundedCornerShapeKt.RoundedCornerShape_0680j_4(12.0f))
                    // Apply is disabled for empty or whitespace-only input: "" or "   " gives
                    // false, and " 12 " gives true.
                    val enabled = !input.value.isBlank()
                    // The non-short-circuit or makes all three change checks run on every pass, so
                    // their slot reads stay in the same order.
                    val changed = composer.changedInstance(scope) or composer.changedInstance(ctx) or composer.changed(onDone)
                    var onApply = composer.rememberedValue()
                    // The apply handler is rebuilt when scope, ctx or onDone changes; a change to
                    // input or visible alone keeps the old handler.
                    if (changed || onApply === empty) {
                        onApply = `WindowsKt$$ExternalSyntheticLambda45`(scope, onDone, ctx, input, visible)
                        composer.updateRememberedValue(onApply)
                    }
                    @Suppress("UNCHECKED_CAST")
                    TextKt.Text_Nvy7gAk(applyLabel,
                        SizeKt.padding_3ABfNKs(ImageKt.`clickable_oSLSa3U$default`(applyModifier, enabled, null,
                            onApply as () -> Unit, 14), 8.0f), 0L, 0L, 0L, null, 0L, 0, false, 0, 0, link, composer, 0,
                        12582912, 131068)
                    // This closes the reusable row node started before the setters; without it the
                    // composer's groups would be unbalanced.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
