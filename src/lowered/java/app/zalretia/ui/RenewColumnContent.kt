/*
 * Composes the body of the renewal column. When selected is null, it shows the visible offers in a
 * weighted lazy list, an optional message, a continue button priced for the current offer, and
 * either a code link or a spacer. When selected is set, it shows a scrollable column with an offer
 * card, card and Telegram Stars payment buttons, an auto-extend note and an optional message.
 * Callbacks are remembered in the composer and rebuilt only when their keys change. The
 * MutableState fields are shared with those callbacks and read here to choose what appears.
 */
package app.zalretia.ui

import android.content.Context
import androidx.collection.`IntIntPair$$ExternalSyntheticOutline0`
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.lazy.LazyListStateKt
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
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpKt
import app.zalretia.MainActivity_ExternalSyntheticLambda3
import app.zalretia.net.Account
import app.zalretia.net.Content
import app.zalretia.net.LinkService_connect_1
import kotlinx.coroutines.CoroutineScope
import kotlin.math.MathKt
import kotlin.text.`Regex$$ExternalSyntheticLambda1`

// Renewal column: the offer list with a continue button, or the payment methods once an offer is chosen.
class RenewColumnContent(
    val selected: kotlin.Triple<Account.Offer, String, kotlin.Number>?,
    val offers: List<Account.Offer>,
    val flag: Boolean,
    val autoRenewState: MutableState<Boolean>,
    val scope: CoroutineScope,
    val context: Context,
    val onPay: Function0<Unit>,
    val yearlyState: MutableState<Boolean>,
    val planState: MutableState<String?>,
    val codeOpenState: MutableState<Boolean>,
    val codeState: MutableState<Boolean>,
    val messageState: MutableState<String?>,
    val promptState: MutableState<Boolean>,
    val payState: MutableState<Boolean>,
    val cardConfirmState: MutableState<Boolean>
) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * p1 is the column scope, p2 the composer and p3 the changed mask. Each startReplaceGroup or
     * node start must be matched by exactly one end on every path, because the composer pairs
     * groups by position.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        val columnScopeInstance = p1 as ColumnScopeInstance
        val composer = p2 as GapComposer
        var changed = p3 as Int
        // When bits 1 and 2 say nothing about the scope, the composer is asked directly. 4 means
        // the scope changed and 2 means it did not.
        if ((changed and 6) == 0) {
            changed = changed or (if (composer.changed(columnScopeInstance)) 4 else 2)
        }
        // Mask 19 covers bit 0, the scope bits and bit 4. The body is skipped only when bit 0 is
        // clear and those bits equal 18, that is, scope unchanged (2) plus bit 4 (16).
        if (composer.shouldExecute(changed and 1, (changed and 19) != 18)) {
            val companion = Modifier.Companion
            val empty = Composer.Companion.Empty
            if (selected == null) {
                composer.startReplaceGroup(-100702902)
                // In year mode only offers that have a yearly price are listed.
                val visibleOffers = if (yearlyState.value) offers.filter { it.year != null } else offers
                // The choice falls through three levels. Example: planState holds a plan that has
                // no yearly price while year mode is on, so the offer marked current is used; if
                // none is marked, the first visible offer is used. current is null only when
                // visibleOffers is empty.
                val current = visibleOffers.firstOrNull { it.plan == planState.value }
                    ?: visibleOffers.firstOrNull { it.current }
                    ?: visibleOffers.firstOrNull()
                val listState = LazyListStateKt.rememberLazyListState(composer)
                val value = codeOpenState.value
                val changedList = composer.changed(listState)
                // rememberedValue reads the next slot in order. Every remembered value here must
                // be read, and updated when stale, in the same sequence on every composition.
                var codeOpenEffect = composer.rememberedValue()
                // The effect body is rebuilt only when listState changes. The LaunchedEffect below
                // restarts each time codeOpenState.value flips.
                if (changedList || codeOpenEffect == empty) {
                    codeOpenEffect = LinkService_connect_1(listState, codeOpenState, null, 29)
                    composer.updateRememberedValue(codeOpenEffect)
                }
                Updater.LaunchedEffect(
                    composer,
                    value,
                    codeOpenEffect as Function2<*, *, *>
                )
                // The checks are joined with the non-short-circuiting or, so every changed call
                // runs and keeps its slot. The state objects passed to the lambda, such as
                // yearlyState and planState, are not keys; it gets the objects themselves, not
                // their current values.
                val changedList2 = composer.changed(flag) or composer.changed(current) or
                        composer.changedInstance(offers) or composer.changed(autoRenewState) or
                        composer.changedInstance(visibleOffers) or composer.changedInstance(scope) or
                        composer.changedInstance(context) or composer.changed(onPay)
                var listContent = composer.rememberedValue()
                if (changedList2 || listContent == empty) {
                    listContent = WindowsLambda40(
                        flag,
                        visibleOffers,
                        current,
                        offers,
                        yearlyState,
                        autoRenewState,
                        planState,
                        codeOpenState,
                        scope,
                        context,
                        onPay,
                        codeState,
                        messageState
                    )
                    composer.updateRememberedValue(listContent)
                }
                // The list takes the remaining height through weight. It shares listState with the
                // code-open effect above.
                MathKt.LazyColumn(
                    0,
                    508,
                    null,
                    null,
                    null,
                    null,
                    listState,
                    composer,
                    null,
                    ColumnScopeInstance.`weight$default`(columnScopeInstance),
                    listContent as Function1<*, *>,
                    false,
                    false
                )
                // Each conditional uses two distinct group keys, one per branch, so the composer
                // can tell which branch it emitted last time. The empty branch still opens and
                // closes its group.
                val message = messageState.value
                if (message == null) {
                    composer.startReplaceGroup(-97677768)
                    composer.end(false)
                } else {
                    composer.startReplaceGroup(-97677767)
                    TextKt.Text_Nvy7gAk(
                        message,
                        SizeKt.`padding_qDBjuR0$default`(companion, 0.0f, 8.0f, 0.0f, 0.0f, 13),
                        0L,
                        0L,
                        0L,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        small,
                        composer,
                        48,
                        12582912,
                        131068
                    )
                    composer.end(false)
                }
                if (current == null) {
                    composer.startReplaceGroup(-97459187)
                    composer.end(false)
                } else {
                    composer.startReplaceGroup(-97459186)
                    // current always comes from visibleOffers, which in year mode holds only
                    // offers with a yearly price. In that mode the yearly amount is shown and the
                    // month fallback is never taken.
                    val month = if (yearlyState.value) current.year ?: current.month else current.month
                    SizeKt.Spacer(composer, SizeKt.height_3ABfNKs(companion, 12.0f))
                    // Example: with a month amount of 299, the label is the continue text followed
                    // by " · " and rub(299).
                    val label = Content.t("renew.continue", "Продолжить") + " · " + rub(month)
                    // onContinue is rebuilt when current or the shown price changes. The three
                    // states it receives are the shared objects, so it always sees their live
                    // values.
                    val changedOffer = composer.changed(current) or composer.changed(month)
                    var onContinue = composer.rememberedValue()
                    if (changedOffer || onContinue == empty) {
                        onContinue = WindowsLambda41(
                            current,
                            month,
                            messageState,
                            yearlyState,
                            promptState
                        )
                        composer.updateRememberedValue(onContinue)
                    }
                    PrimaryButton(
                        label,
                        null,
                        false,
                        false,
                        onContinue as Function0<*>,
                        composer,
                        0,
                        14
                    )
                    composer.end(false)
                }
                // The code link is offered only while codeOpenState is off. After that, a 16 dp
                // spacer takes its place.
                if (!codeOpenState.value) {
                    composer.startReplaceGroup(-97042329)
                    val codeLinkText = Content.t("renew.have_code2", "Есть код оплаты")
                    var onCodeLink = composer.rememberedValue()
                    // This callback has no key: it is built on the first composition and reused
                    // afterwards, holding the same codeOpenState object.
                    if (onCodeLink == empty) {
                        onCodeLink = MainActivity_ExternalSyntheticLambda3(codeOpenState, 29)
                        composer.updateRememberedValue(onCodeLink)
                    }
                    // The link's modifier chain works from the inside out: full width, outer
                    // vertical padding, clip to a 12 dp rounded shape, clickable with onCodeLink,
                    // then 10 dp inner padding. The text is centred and uses the link style.
                    TextKt.Text_Nvy7gAk(
                        codeLinkText,
                        SizeKt.`padding_VpY3zN4$default`(
                            ImageKt.`clickable_oSLSa3U$default`(
                                ClipKt.clip(
                                    SizeKt.`padding_qDBjuR0$default`(
                                        SizeKt.fillMaxWidth(companion, 1.0f),
                                        0.0f,
                                        4.0f,
                                        0.0f,
                                        8.0f,
                                        5
                                    ), RoundedCornerShapeKt.RoundedCornerShape_0680j_4(12.0f)
                                ), false, null, (onCodeLink as Function0<*>), 15
                            ), 0.0f, 10.0f, 1
                        ),
                        0L,
                        0L,
                        0L,
                        TextAlign.Center,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        link,
                        composer,
                        0,
                        12582912,
                        130044
                    )
                    composer.end(false)
                } else {
                    composer.startReplaceGroup(828164772)
                    SizeKt.Spacer(composer, SizeKt.height_3ABfNKs(companion, 16.0f))
                    composer.end(false)
                }
                // Closes the group opened for the offer-list branch. Both branches of the
                // top-level choice end with exactly one such close.
                composer.end(false)
            } else {
                composer.startReplaceGroup(-96596518)
                val offer = selected.first
                val period = selected.second
                // toInt truncates any fraction, so an amount of 199.9 becomes 199.
                val amount = selected.third.toInt()
                // Only the exact string "month" selects the monthly wording. Any other period,
                // such as "year" or an empty string, gets the yearly key and the "на год" default.
                val periodText = Content.t(
                    if ("month" == period) "renew.on_month" else "renew.on_year",
                    if ("month" == period) "на месяц" else "на год"
                )
                // The scroll state is remembered so the position survives recomposition. The
                // column both takes the remaining weight and scrolls vertically.
                val scrollState = ImageKt.rememberScrollState(composer)
                val verticalScroll = ImageKt.`scroll$default`(
                    ColumnScopeInstance.`weight$default`(columnScopeInstance),
                    scrollState,
                    true
                )
                val columnMeasurePolicy =
                    ColumnKt.columnMeasurePolicy(SizeKt.Top, Alignment.Companion.Start, composer, 0)
                val hashCode = java.lang.Long.hashCode(composer.compositeKeyHashCode)
                val locals = composer.currentCompositionLocalScope()
                val materializeModifier =
                    AbsoluteAlignment.materializeModifier(composer, verticalScroll)
                // The column node is emitted inline. It is created when the composer is inserting
                // and reused otherwise, then gets its measure policy, resolved locals, key hash
                // and modifier in that order. It stays open until the second end(true) further
                // down.
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(ComposeUiNode.Companion.Constructor)
                } else {
                    composer.useNode()
                }
                Updater.set_impl(composer, columnMeasurePolicy, ComposeUiNode.Companion.SetMeasurePolicy)
                Updater.set_impl(composer, locals, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                Updater.set_impl(composer, hashCode, ComposeUiNode.Companion.SetCompositeKeyHash)
                Updater.reconcile_impl(composer, ComposeUiNode.Companion.ApplyOnDeactivatedNodeAssertion)
                Updater.set_impl(composer, materializeModifier, ComposeUiNode.Companion.SetModifier)
                // The card body is wrapped with rememberComposableLambda, so the same lambda
                // object is kept across recompositions while offer, periodText and amount change
                // inside it.
                MuonCard_iRkQZW0(
                    null,
                    null,
                    null,
                    Expect_jvmKt.rememberComposableLambda(
                        1799833399,
                        WindowsLambda43(offer, periodText, amount),
                        composer
                    ),
                    composer,
                    3072,
                    7
                )
                SizeKt.Spacer(composer, SizeKt.height_3ABfNKs(companion, 16.0f))
                val cardLabel = Content.t("pay.by_card", "Перевод на карту")
                val cardHint = Content.t("pay.by_card_hint2", "реквизиты придут в «Сообщения»")
                // While payState is true, both payment buttons are disabled, so a payment cannot
                // be started twice from this screen.
                val cardEnabled = !payState.value
                val changedSelected = composer.changed(selected)
                var onPayByCard = composer.rememberedValue()
                if (changedSelected || onPayByCard == empty) {
                    // The card callback is keyed only on selected. cardConfirmState is captured once
                    // for each selected value.
                    onPayByCard = `Regex$$ExternalSyntheticLambda1`(24, selected, cardConfirmState)
                    composer.updateRememberedValue(onPayByCard)
                }
                PrimaryButton(
                    cardLabel,
                    cardHint,
                    cardEnabled,
                    true,
                    (onPayByCard as Function0<*>),
                    composer,
                    3072,
                    0
                )
                SizeKt.Spacer(composer, SizeKt.height_3ABfNKs(companion, 14.0f))
                val starsLabel = Content.t("pay.by_stars", "Звёздами в Telegram")
                val starsHint = Content.t("pay.by_stars_hint2", "счёт откроется в Telegram")
                val starsEnabled = !payState.value
                val changedScope = composer.changedInstance(scope)
                val changedContext = composer.changedInstance(context)
                // The Stars callback is keyed on scope, context, offer and period. A change in
                // amount alone keeps the existing callback, since the callback is not given the
                // amount.
                val changedSelectedParts =
                    changedScope or changedContext or composer.changed(offer) or composer.changed(period)
                var onPayByStars = composer.rememberedValue()
                if (changedSelectedParts || onPayByStars == empty) {
                    onPayByStars = WindowsLambda45(offer, period, scope, context, messageState)
                    composer.updateRememberedValue(onPayByStars)
                }
                SecondaryButton(
                    starsLabel,
                    starsHint,
                    true,
                    starsEnabled,
                    (onPayByStars as Function0<*>),
                    composer,
                    384,
                    0
                )
                val modifier = SizeKt.`padding_qDBjuR0$default`(companion, 0.0f, 24.0f, 0.0f, 0.0f, 13)
                val rowMeasurePolicy = RowKt.rowMeasurePolicy(
                    SizeKt.Start,
                    Alignment.Companion.CenterVertically,
                    composer,
                    48
                )
                val hashCode2 = java.lang.Long.hashCode(composer.compositeKeyHashCode)
                val locals2 = composer.currentCompositionLocalScope()
                val materializeModifier2 =
                    AbsoluteAlignment.materializeModifier(composer, modifier)
                // A row node is emitted inside the column with the same steps as the column. It is
                // closed by the first end(true) below.
                composer.startReusableNode()
                if (composer.inserting) {
                    composer.createNode(ComposeUiNode.Companion.Constructor)
                } else {
                    composer.useNode()
                }
                Updater.set_impl(composer, rowMeasurePolicy, ComposeUiNode.Companion.SetMeasurePolicy)
                Updater.set_impl(composer, locals2, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                // This one call receives the same hash, setter, composer and assertion that the
                // column passes to its separate set_impl and reconcile_impl calls.
                `IntIntPair$$ExternalSyntheticOutline0`.m(
                    hashCode2,
                    composer,
                    ComposeUiNode.Companion.SetCompositeKeyHash,
                    composer,
                    ComposeUiNode.Companion.ApplyOnDeactivatedNodeAssertion
                )
                Updater.set_impl(composer, materializeModifier2, ComposeUiNode.Companion.SetModifier)
                IconDisc_vJenqF0(
                    Night.trail,
                    0.0f,
                    LandscapeKt._lambda_1064606847,
                    composer,
                    384,
                    2
                )
                val autoExtendText = Content.t("pay.auto_extend", "Подписка продлится сама, как только оплата придёт.")
                // The note uses the small style with two sp values replaced by 17 and 24. It is
                // indented 14 dp from the icon.
                TextKt.Text_Nvy7gAk(
                    autoExtendText,
                    SizeKt.`padding_qDBjuR0$default`(companion, 14.0f, 0.0f, 0.0f, 0.0f, 14),
                    0L,
                    0L,
                    0L,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    TextStyle.`copy_p1EtxEg$default`(small, 0L, DpKt.getSp(17), null, null, 0L, DpKt.getSp(24), null, 16646141),
                    composer,
                    48,
                    0,
                    131068
                )
                // Closes the row node. Everything after this is a child of the column again.
                composer.end(true)
                val message2 = messageState.value
                // The null branch opens its group without emitting anything. Both branches share
                // the single end(false) that follows the if.
                if (message2 == null) {
                    composer.startReplaceGroup(-1015230440)
                } else {
                    composer.startReplaceGroup(-1015230439)
                    TextKt.Text_Nvy7gAk(
                        message2,
                        SizeKt.`padding_VpY3zN4$default`(companion, 0.0f, 12.0f, 1),
                        0L,
                        0L,
                        0L,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        small,
                        composer,
                        48,
                        12582912,
                        131068
                    )
                }
                // Closes the message group opened in either branch above.
                composer.end(false)
                // Closes the column node that was started before the offer card.
                composer.end(true)
                // Closes the group opened for the selected branch, matching the offer-list
                // branch's single close.
                composer.end(false)
            }
        } else {
            // When skipped, the previously emitted column content and all remembered callbacks
            // stay as they were.
            composer.skipToGroupEnd()
        }
        return Unit
    }
}
