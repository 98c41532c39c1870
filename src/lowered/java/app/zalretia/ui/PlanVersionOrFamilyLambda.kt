/*
 * Runs one of five composable bodies, chosen by a stored variant number. Each body reads its
 * captured values from four untyped fields and casts them back to their real types when invoked.
 * Variants 0, 1, 3 and the default all work the same way: check the changed flags, skip the group
 * when nothing changed, and otherwise remember callbacks keyed on what they capture before passing
 * them to a card, menu item or text. Variant 2 instead acts as a modifier factory and returns a
 * Modifier. Callers must pass a GapComposer and, except for variant 2, an Int flag word as the
 * second and third arguments, or the casts throw.
 */
package app.zalretia.ui

import android.content.Context
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.contextmenu.ContextMenuColors
import androidx.compose.foundation.contextmenu.ContextMenuPopupPositionProviderKt
import androidx.compose.foundation.contextmenu.ContextMenuScope
import androidx.compose.foundation.internal.InlineClassHelperKt
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.foundation.text.LegacyTextFieldState
import androidx.compose.foundation.text.`TextFieldCursorKt$$ExternalSyntheticLambda1`
import androidx.compose.foundation.text.ValidatingOffsetMapping
import androidx.compose.foundation.text.input.internal.CursorAnimationState
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.platform.CompositionLocalsKt
import androidx.compose.ui.platform.LazyWindowInfo
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpKt
import app.zalretia.net.Account
import app.zalretia.net.Content
import kotlin.text.`Regex$$ExternalSyntheticLambda1`
import kotlinx.coroutines.CoroutineScope

/**
 * Shared composable body for several window screens; [variant] selects which one runs:
 * 0 plan card item, 1 context menu item, 2 text field cursor modifier,
 * 3 version and update check item, otherwise family card item.
 */
class PlanVersionOrFamilyLambda : Function3<Any?, Any?, Any?, Any?> {
  /**
   * Picks the branch in invoke; any value other than 0 to 3 falls to the family card branch.
   */
  val variant: Int
  /**
   * The four slots hold whatever each branch casts them to, so a constructor and its branch must
   * agree on which slot holds which type.
   */
  val first: Any?
  val second: Any?
  val third: Any?
  val fourth: Any?

  constructor(
    label: Function2<*, *, *>,
    scope: ContextMenuScope,
    content: Function3<*, *, *, *>,
    action: Function0<*>,
  ) {
    // This constructor always produces the context menu item, whatever its arguments.
    this.variant = 1
    this.first = label
    this.second = scope
    this.third = content
    this.fourth = action
  }

  /**
   * Context goes into fourth and state into third, the reverse of the parameter order; variant 3
   * and the default branch read them back in that same swapped layout.
   */
  constructor(
    value: Any?,
    scope: CoroutineScope,
    context: Context,
    state: MutableState<*>,
    variant: Int,
  ) {
    this.variant = variant
    this.first = value
    this.second = scope
    this.fourth = context
    this.third = state
  }

  /**
   * Generic form used for the plan card and cursor variants, where slots map one to one.
   */
  constructor(
    first: Any?,
    second: Any?,
    third: Any?,
    fourth: Any?,
    variant: Int,
  ) {
    this.variant = variant
    this.first = first
    this.second = second
    this.third = third
    this.fourth = fourth
  }

  /**
   * Returns Unit for every branch except 2, which returns the Modifier it built, so callers of
   * variant 2 must treat the result as a Modifier.
   */
  @Suppress("UNCHECKED_CAST")
  override fun invoke(
    receiver: Any?,
    composerArg: Any?,
    flags: Any?,
  ): Any? {
    // Starts empty; variant 3 builds its layout modifiers from it, and variant 2 returns it
    // unchanged when no cursor is drawn.
    var modifier: Modifier = Modifier.Companion
    // Sentinel that rememberedValue returns when nothing has been stored yet in the current slot.
    val empty: Any = Composer.Companion.Empty
    return when (variant) {
      0 -> {
        val offer: Account.Offer = this.first as Account.Offer
        var amount: Int = offer.month
        val currentPlan: Account.Offer? = this.second as Account.Offer?
        val yearlyState = this.third as MutableState<*>
        val planState = this.fourth as MutableState<*>
        val composer = composerArg as GapComposer
        val changedFlags = flags as Int
        // Skips when bit 0 is clear and the masked flags equal 16; for example, flags 16 give 16
        // and 0x11 = 16, so an unchanged recomposition jumps to the group end.
        if (composer.shouldExecute(changedFlags and 1, (changedFlags and 0x11) != 16)) {
          // When the toggle is on and the offer has a yearly figure, that figure replaces the
          // monthly one; for example, month 5 with year 50 shows 50.
          if (yearlyState.value as Boolean) {
            val year: Int? = offer.year
            if (year != null) {
              amount = year
            }
          }
          val yearly: Boolean = yearlyState.value as Boolean
          // With no current plan this compares offer.plan to null, so an offer is marked current only
          // if its plan matches or is itself null.
          val current: Boolean = offer.plan == currentPlan?.plan
          // The click callback is rebuilt only when the offer changes; planState is captured but does
          // not invalidate it.
          val changed: Boolean = composer.changed(offer)
          var onClick: Any? = composer.rememberedValue()
          if (changed || onClick === empty) {
            onClick = `Regex$$ExternalSyntheticLambda1`(20, offer, planState)
            composer.updateRememberedValue(onClick)
          }
          WindowsKt.PlanCard(offer, amount, yearly, current, onClick as Function0<*>, composer, 0)
        } else {
          composer.skipToGroupEnd()
        }
        Unit
      }
      1 -> {
        val label = this.first as Function2<Any?, Any?, Any?>
        val content = this.third as Function3<*, *, *, *>
        val action = this.fourth as Function0<*>
        val colors = receiver as ContextMenuColors
        val composer = composerArg as GapComposer
        var changedFlags = flags as Int
        // When the caller has not already reported whether colors changed, it sets 4 if they did
        // and 2 if not, filling the low bits that the skip test below reads.
        if ((changedFlags and 6) == 0) {
          changedFlags = changedFlags or if (composer.changed(colors)) 4 else 2
        }
        // Here the skip mask is 0x13 against 18, so the colors bits take part; flags 18 mean
        // nothing changed and the item skips.
        if (composer.shouldExecute(changedFlags and 1, (changedFlags and 0x13) != 18)) {
          val text = label.invoke(composer, 0) as String
          // A blank label stops composition with an IllegalStateException rather than rendering an
          // empty item.
          if (text.isBlank()) {
            InlineClassHelperKt.throwIllegalStateException("Label must not be blank")
          }
          ContextMenuPopupPositionProviderKt.`_lambda$_1571120048`.invoke(
            text,
            true,
            colors,
            content,
            action,
            composer,
            changedFlags shl 6 and 0x380,
          )
        } else {
          composer.skipToGroupEnd()
        }
        Unit
      }
      2 -> {
        val color = this.first as SolidColor
        val state = this.second as LegacyTextFieldState
        val value = this.third as TextFieldValue
        val selection = value.selection
        val mapping = this.fourth as ValidatingOffsetMapping
        val base = receiver as Modifier
        val composer = composerArg as GapComposer
        // Every group opened in this branch is closed before it returns, and both inner paths open
        // one group, so the slot table stays balanced.
        composer.startReplaceGroup(-84507373)
        val blinkEnabled = composer.consume(CompositionLocalsKt.LocalCursorBlinkEnabled) as Boolean
        val changed = composer.changed(blinkEnabled)
        var remembered: Any? = composer.rememberedValue()
        // The animation state is rebuilt when the blink setting changes, so toggling it resets the
        // cursor timing.
        if (changed || remembered === empty) {
          remembered = CursorAnimationState(blinkEnabled)
          composer.updateRememberedValue(remembered)
        }
        val cursorState = remembered as CursorAnimationState
        // 16 is the packed value of Color.Unspecified
        val brushSpecified = color.value != 16L
        val windowInfo = composer.consume(CompositionLocalsKt.LocalWindowInfo) as LazyWindowInfo
        // The cursor is drawn only when the window and the field both have focus, nothing is
        // selected, and the brush has a real colour; any failed check yields no drawing.
        if ((windowInfo.`isWindowFocused$delegate`.value as Boolean) && state.hasFocus &&
          TextRange.getCollapsed_impl(selection) && brushSpecified
        ) {
          composer.startReplaceGroup(-707487962)
          val annotatedString = value.annotatedString
          val range = TextRange(selection)
          val changedInstance = composer.changedInstance(cursorState)
          var effect: Any? = composer.rememberedValue()
          if (changedInstance || effect === empty) {
            effect = `MainScreenKt$Stars$1$1`(cursorState, null, 8)
            composer.updateRememberedValue(effect)
          }
          // Keyed on the text and selection, so the effect coroutine restarts whenever either one
          // changes.
          Updater.LaunchedEffect(annotatedString, range, effect as Function2<*, *, *>, composer)
          // The draw lambda captures all five inputs, so a change to any of them rebuilds it and
          // the next frame uses current values.
          val invalid = composer.changedInstance(cursorState) or composer.changedInstance(mapping) or
            composer.changed(value) or composer.changedInstance(state) or composer.changed(color)
          var draw: Any? = composer.rememberedValue()
          if (invalid || draw === empty) {
            val lambda = `TextFieldCursorKt$$ExternalSyntheticLambda1`(cursorState, mapping, value, state, color, 0)
            composer.updateRememberedValue(lambda)
            draw = lambda
          }
          modifier = ClipKt.drawWithContent(base, draw as Function1<*, *>)
          composer.end(false)
        } else {
          composer.startReplaceGroup(-705473241)
          composer.end(false)
        }
        // Closes the group opened at the start of this branch.
        composer.end(false)
        modifier
      }
      3 -> {
        val onUpdate = this.first as Function0<*>
        val scope = this.second as CoroutineScope
        val context = this.fourth as Context
        val state = this.third as MutableState<*>
        val composer = composerArg as GapComposer
        val changedFlags = flags as Int
        if (composer.shouldExecute(changedFlags and 1, (changedFlags and 0x11) != 16)) {
          // The default mask 5 (binary 101) leaves the first and third padding arguments at their
          // defaults, so only the 12 and 8 values apply.
          val columnModifier = SizeKt.`padding_qDBjuR0$default`(
            SizeKt.fillMaxWidth(modifier, 1.0F),
            0.0F,
            12.0F,
            0.0F,
            8.0F,
            5,
          )
          val horizontal = Alignment.Companion.CenterHorizontally
          val measurePolicy = ColumnKt.columnMeasurePolicy(SizeKt.Top, horizontal, composer, 48)
          val hashCode = composer.compositeKeyHashCode.hashCode()
          val locals = composer.currentCompositionLocalScope()
          val materialized = AbsoluteAlignment.materializeModifier(composer, columnModifier)
          val constructor = ComposeUiNode.Companion.Constructor
          composer.startReusableNode()
          // On first composition a new layout node is created; on later passes the existing node
          // is reused and only the setters below update it.
          if (composer.inserting) {
            composer.createNode(constructor)
          } else {
            composer.useNode()
          }
          Updater.set_impl(composer, measurePolicy, ComposeUiNode.Companion.SetMeasurePolicy)
          Updater.set_impl(composer, locals, ComposeUiNode.Companion.SetResolvedCompositionLocals)
          Updater.set_impl(composer, hashCode, ComposeUiNode.Companion.SetCompositeKeyHash)
          Updater.reconcile_impl(composer, ComposeUiNode.Companion.ApplyOnDeactivatedNodeAssertion)
          Updater.set_impl(composer, materialized, ComposeUiNode.Companion.SetModifier)
          TextKt.Text_Nvy7gAk(
            String.format(Content.t("more.version", "\u041c\u044e\u043e\u043d %s"), "0.32"),
            null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0,
            WindowsKt.small, composer, 0, 12582912, 131070,
          )
          var rememberedStatus: Any? = composer.rememberedValue()
          // Remembered with no key, so the status survives recompositions and starts as null.
          if (rememberedStatus === empty) {
            rememberedStatus = Updater.`mutableStateOf$default`(null)
            composer.updateRememberedValue(rememberedStatus)
          }
          val status = rememberedStatus as MutableState<*>
          var label = status.value as String?
          if (label == null) {
            label = Content.t(
              "upd.check",
              "\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f",
            )
          }
          val link = WindowsKt.link
          val sp = DpKt.getSp(17)
          val style = TextStyle.`copy_p1EtxEg$default`(
            link,
            if (status.value == null) Night.trail else Night.text2,
            sp, null, null, 0L, 0L, null, 16777212,
          )
          val clipped = ClipKt.clip(modifier, RoundedCornerShapeKt.RoundedCornerShape_0680j_4(12.0F))
          // The link is clickable only while the status is null, so once a status is stored the
          // control stays disabled for as long as that remembered value lives.
          val enabled = status.value == null
          val invalid = composer.changedInstance(scope) or composer.changedInstance(context)
          var onClick: Any? = composer.rememberedValue()
          // Rebuilt only when scope or context changes; status and state are captured but are not
          // keys.
          if (invalid || onClick === empty) {
            onClick = `WindowsKt$$ExternalSyntheticLambda108`(scope, status, context, state)
            composer.updateRememberedValue(onClick)
          }
          TextKt.Text_Nvy7gAk(
            label,
            SizeKt.padding_VpY3zN4(
              ImageKt.`clickable_oSLSa3U$default`(clipped, enabled, null, onClick as Function0<*>, 14),
              8.0F,
              8.0F,
            ),
            0L, 0L, 0L, TextAlign.Center, 0L, 0, false, 0, 0,
            style, composer, 0, 0, 130044,
          )
          // Closes the column node; true marks it as a node group rather than a plain one.
          composer.end(true)
          // The update row appears only when the shared state is true; each branch opens a
          // different replace group, and the group is closed just below.
          if (state.value as Boolean) {
            composer.startReplaceGroup(-635293306)
            WindowsKt.UpdateRow(onUpdate, composer, 0)
          } else {
            composer.startReplaceGroup(1780762255)
          }
          composer.end(false)
        } else {
          composer.skipToGroupEnd()
        }
        Unit
      }
      else -> {
        val summary = this.first as Account.Summary
        val scope = this.second as CoroutineScope
        val context = this.fourth as Context
        val state = this.third as MutableState<*>
        val composer = composerArg as GapComposer
        val changedFlags = flags as Int
        // Same skip rule as the plan card: flags 16 leave the card unchanged.
        if (composer.shouldExecute(changedFlags and 1, (changedFlags and 0x11) != 16)) {
          val invalid = composer.changedInstance(scope) or composer.changedInstance(context)
          var onAction: Any? = composer.rememberedValue()
          if (invalid || onAction === empty) {
            // The action callback is keyed only on scope and context, while state is read inside
            // it.
            onAction = `WindowsKt$$ExternalSyntheticLambda59`(scope, context, state)
            composer.updateRememberedValue(onAction)
          }
          // A null state value is passed straight through as a null Pair.
          WindowsKt.FamilyCard(summary, onAction as Function1<*, *>, state.value as Pair<*, *>?, composer, 0)
        } else {
          composer.skipToGroupEnd()
        }
        Unit
      }
    }
  }
}
