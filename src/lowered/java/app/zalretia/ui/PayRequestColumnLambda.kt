package app.zalretia.ui

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.PaddingValuesImpl
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.shape.RoundedCornerShapeKt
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpKt

import app.zalretia.MainActivity.MessageCardLambda
import app.zalretia.net.Account.PayRequest
import app.zalretia.net.Content
import app.zalretia.net.Content.Msg

// Колонка экрана заявки на оплату: карточка заявки, шаги, сообщение,
// кнопка «Я перевёл» или подсказка, «Отменить заявку» и строка статуса.
class PayRequestColumnLambda(
    @JvmField val received: Boolean,
    @JvmField val request: PayRequest,
    @JvmField val msg: Msg?,
    @JvmField val title: String,
    @JvmField val onAction: () -> Unit,
    @JvmField val busy: MutableState<Boolean>,
    @JvmField val sentFlag: MutableState<Boolean>,
    @JvmField val cancelFlag: MutableState<Boolean>,
    @JvmField val statusText: MutableState<String?>,
) : (Any?, Any?, Any?) -> Any
{

  @Suppress("UNCHECKED_CAST")
  override fun invoke(scope: Any?, composerArg: Any?, flagsArg: Any?): Any {
    val saidSent = request.saidSent
    val instance = scope as ColumnScopeInstance
    val composer = composerArg as GapComposer
    var flags = flagsArg as Int
    // Mask 6 covers the scope's change bits; when the caller left them unset, the scope is
    // compared here, giving 4 if it changed and 2 if not.
    if ((flags and 6) == 0) {
      flags = flags or if (composer.changed(instance)) 4 else 2
    }
    // The body runs unless bit 0 is clear and the masked flags equal 0x12 (scope unchanged); in
    // that case the whole group is skipped and the previous output stays.
    if (composer.shouldExecute(flags and 1, (flags and 0x13) != 18)) {
      // Weight gives the column the space left over in the parent column, and the scroll modifier
      // lets taller content scroll inside it.
      val modifier = ImageKt.`scroll$default`(ColumnScopeInstance.`weight$default`(instance),
          ImageKt.rememberScrollState(composer), true)
      val policy = ColumnKt.columnMeasurePolicy(SizeKt.Top, Alignment.Companion.Start, composer, 0)
      val hashCode = composer.compositeKeyHashCode.hashCode()
      val map = composer.currentCompositionLocalScope()
      val materialized = AbsoluteAlignment.materializeModifier(composer, modifier)
      val constructor = ComposeUiNode.Companion.Constructor
      // A node is created only while the composer is inserting for the first time; on
      // recomposition the existing node is reused and only the changed properties below are
      // applied.
      composer.startReusableNode()
      if (composer.inserting) {
        composer.createNode(constructor)
      } else {
        composer.useNode()
      }
      Updater.set_impl(composer, policy, ComposeUiNode.Companion.SetMeasurePolicy)
      Updater.set_impl(composer, map, ComposeUiNode.Companion.SetResolvedCompositionLocals)
      Updater.set_impl(composer, hashCode, ComposeUiNode.Companion.SetCompositeKeyHash)
      Updater.reconcile_impl(composer, ComposeUiNode.Companion.ApplyOnDeactivatedNodeAssertion)
      Updater.set_impl(composer, materialized, ComposeUiNode.Companion.SetModifier)
      val attention = Signal.attention

      // ── Шапка заявки ──
      WindowsKt.MuonCard_iRkQZW0(Color(attention.toULong()), null, null,
          Expect_jvmKt.rememberComposableLambda(-140999776, PayRequestHeaderLambda(4, request, title), composer),
          composer, 3072, 6)

      val step1 = Content.t("pay.step1", "Заявка создана")
      val step2Key: String
      val step2Fallback: String
      // Only the second step's wording depends on whether the payment details have arrived; the
      // other three steps are fixed.
      if (received) {
        step2Key = "pay.step2"
        step2Fallback = "Реквизиты пришли"
      } else {
        step2Key = "pay.step2_wait"
        step2Fallback = "Ждём реквизиты"
      }
      val step2 = Content.t(step2Key, step2Fallback)
      val step3 = Content.t("pay.step3", "Переведите по ним")
      val step4 = Content.t("pay.step4", "Подписка продлится сама")
      val stepDefs = listOf(
        Pair(step1, 0),
        Pair(step2, 1),
        Pair(step3, 2),
        Pair(step4, 3))
      // Индекс текущего шага: реквизиты не пришли → 1, перевод отмечен → 3, иначе → 2.
      val activeIndex = when {
        // `received` is tested first, so a request with `saidSent` set but no details yet still
        // highlights step 1.
        !received -> 1
        saidSent -> 3
        else -> 2
      }
      WindowsKt.MuonCard_iRkQZW0(null, PaddingValuesImpl(20.0f, 16.0f, 20.0f, 16.0f), null,
          Expect_jvmKt.rememberComposableLambda(-462730743, PayRequestStepLambda(stepDefs, activeIndex, onAction),
              composer),
          composer, 3120, 5)

      // Each branch opens a replace group with its own key, so the composer can tell the
      // with-message and without-message layouts apart; the empty group keeps the slot table
      // balanced.
      if (msg != null) {
        composer.startReplaceGroup(-284783859)
        WindowsKt.MuonCard_iRkQZW0(null, null, null,
            Expect_jvmKt.rememberComposableLambda(1151247717, MessageCardLambda(8, msg), composer),
            composer, 3072, 7)
        composer.end(false)
      } else {
        composer.startReplaceGroup(-238159381)
        composer.end(false)
      }
      val companion = Modifier.Companion
      SizeKt.Spacer(composer, SizeKt.height_3ABfNKs(companion, 8.0f))
      val empty = Composer.Companion.Empty
      // When `saidSent` is true, the check hint below is shown even if `received` is false,
      // because this first condition and the `!saidSent` branch both fail.
      if (!received && !saidSent) {
        composer.startReplaceGroup(-237935189)
        val waitText = Content.t("pay.wait_details",
            "Реквизиты пришлём в «Сообщения», обычно в течение нескольких часов. Когда придут, здесь появится кнопка «Я перевёл».")
        val waitStyle = TextStyle.`copy_p1EtxEg$default`(WindowsKt.small, 0L, DpKt.getSp(17), null, null, 0L,
            DpKt.getSp(24), null, 16646141)
        TextKt.Text_Nvy7gAk(waitText,
            SizeKt.`padding_VpY3zN4$default`(SizeKt.fillMaxWidth(companion, 1.0f), 0.0f, 8.0f, 1), 0L, 0L, 0L,
            TextAlign.Center, 0L, 0, false, 0, 0, waitStyle, composer, 48, 0, 130044)
        composer.end(false)
      } else if (!saidSent) {
        composer.startReplaceGroup(-284756852)
        val sentLabel = Content.t("pay.sent", "Я перевёл")
        val enabled = !busy.value
        // On first composition the slot holds `Empty`, so the handler is built once; later passes
        // reuse the same instance.
        var onSent = composer.rememberedValue()
        if (onSent === empty) {
          onSent = ConfirmClickLambda(sentFlag, 2)
          composer.updateRememberedValue(onSent)
        }
        // `busy.value` is read during composition, so toggling `busy` recomposes this button with
        // the new enabled state.
        WindowsKt.PrimaryButton(sentLabel, null, enabled, false, onSent as () -> Unit, composer, 24576, 10)
        composer.end(false)
      } else {
        composer.startReplaceGroup(-237390953)
        val checkText = Content.t("pay.waiting_check",
            "Проверяем перевод. Как только увидим — продлим и напишем в «Сообщения».")
        val checkStyle = TextStyle.`copy_p1EtxEg$default`(WindowsKt.small, 0L, DpKt.getSp(17), null, null, 0L,
            DpKt.getSp(24), null, 16646141)
        TextKt.Text_Nvy7gAk(checkText,
            SizeKt.`padding_VpY3zN4$default`(SizeKt.fillMaxWidth(companion, 1.0f), 0.0f, 8.0f, 1), 0L, 0L, 0L,
            TextAlign.Center, 0L, 0, false, 0, 0, checkStyle, composer, 48, 0, 130044)
        composer.end(false)
      }

      val text = Content.t("pay.cancel_request2", "Отменить заявку")
      // The link style is reused with only its colour replaced by the secondary text colour.
      val cancelStyle = TextStyle.`copy_p1EtxEg$default`(WindowsKt.link, Night.text2, 0L, null, null, 0L, 0L, null,
          16777214)
      // The clip is applied before `clickable`, so the press indication is drawn inside the 12dp
      // rounded corners.
      val cancelModifier = ClipKt.clip(SizeKt.`padding_qDBjuR0$default`(SizeKt.fillMaxWidth(companion, 1.0f), 0.0f,
          6.0f, 0.0f, 0.0f, 13), RoundedCornerShapeKt.RoundedCornerShape_0680j_4(12.0f))
      val cancelEnabled = !busy.value
      var onCancel = composer.rememberedValue()
      if (onCancel === empty) {
        onCancel = ConfirmClickLambda(cancelFlag, 3)
        composer.updateRememberedValue(onCancel)
      }
      TextKt.Text_Nvy7gAk(text,
          SizeKt.`padding_VpY3zN4$default`(ImageKt.`clickable_oSLSa3U$default`(cancelModifier, cancelEnabled, null,
              onCancel as () -> Unit, 14), 0.0f, 10.0f, 1), 0L, 0L, 0L, TextAlign.Center, 0L, 0, false, 0, 0,
          cancelStyle, composer, 0, 0, 130044)

      // A null status produces only an empty group, so no line or spacing is added.
      val value = statusText.value
      if (value == null) {
        composer.startReplaceGroup(-236632539)
        composer.end(false)
      } else {
        composer.startReplaceGroup(-236632538)
        val small = WindowsKt.small
        TextKt.Text_Nvy7gAk(value,
            SizeKt.`padding_VpY3zN4$default`(SizeKt.fillMaxWidth(companion, 1.0f), 0.0f, 12.0f, 1), 0L, 0L, 0L,
            TextAlign.Center, 0L, 0, false, 0, 0, small, composer, 48, 12582912, 130044)
        composer.end(false)
      }
      // `true` closes the reusable node opened for the column above.
      composer.end(true)
    } else {
      composer.skipToGroupEnd()
    }
    return Unit
  }

}
