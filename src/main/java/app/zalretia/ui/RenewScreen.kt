/*
 * The renew screen: the month/year switch with its saving, the plan cards, "Продолжить", the
 * payment code; then the payment methods for the chosen plan (card transfer after a confirmation,
 * Telegram Stars); the pieces the pay request screen shares (rub, priceStyle, Step) are here too.
 */
package app.zalretia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zalretia.net.Account
import app.zalretia.net.Content
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The renew screen. While no plan is chosen: the period switch, the plan cards, "Продолжить ·
 * price" and the payment code; once chosen: the summary and the two ways to pay. Back from the
 * payment methods returns to the plans, from the plans it leaves through [onBack].
 */
@Composable
fun RenewScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val summary = Account.summary.collectAsState()
    // The chosen offer, period ("month"/"year") and amount, set by "Продолжить".
    val selected = remember { mutableStateOf<Triple<Account.Offer, String, Int>?>(null) }
    val yearly = remember { mutableStateOf(false) }
    // The plan of the card tapped last; null picks the current plan.
    val plan = remember { mutableStateOf<String?>(null) }
    val codeOpen = remember { mutableStateOf(false) }
    val code = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    // True while a payment call runs: the pay buttons are off.
    val busy = remember { mutableStateOf(false) }
    // "confirm" while the card transfer is being confirmed; PayWindowContent's "Отмена" writes
    // its own key, which closes it.
    val step = remember { mutableStateOf("") }
    RefreshOnResume { scope.launch { renewBlock { Account.refresh(context) } } }
    // A chosen plan is cleared first; only then does back leave the screen.
    val back = { if (selected.value != null) selected.value = null else onBack() }
    Screen(Content.t("sub.renew", "Продлить"), back) {
        val chosen = selected.value
        if (chosen == null) {
            Offers(summary.value, yearly, plan, codeOpen, code, message, selected, scope, context)
        } else {
            PayMethods(chosen, busy, step, message, scope, context)
        }
    }
}

/** The plans: switch, cards and code card in a list, then the message, "Продолжить" and the code link. */
@Composable
private fun ColumnScope.Offers(
    summary: Account.Summary?,
    yearly: MutableState<Boolean>,
    plan: MutableState<String?>,
    codeOpen: MutableState<Boolean>,
    code: MutableState<String>,
    message: MutableState<String?>,
    selected: MutableState<Triple<Account.Offer, String, Int>?>,
    scope: CoroutineScope,
    context: Context,
) {
    val offers = summary?.offers.orEmpty()
    // In year mode only offers that have a yearly price are listed.
    val visible = if (yearly.value) offers.filter { it.year != null } else offers
    // The offer of the tapped card, then the one flagged current, then the first; null only when
    // nothing is listed, and then there is no continue button.
    val current = visible.firstOrNull { it.plan == plan.value }
        ?: visible.firstOrNull { it.current }
        ?: visible.firstOrNull()
    val listState = rememberLazyListState()
    // The code card is the list's last item: opening it scrolls it into view.
    LaunchedEffect(codeOpen.value) {
        if (codeOpen.value) listState.animateScrollToItem(listState.layoutInfo.totalItemsCount.coerceAtLeast(1) - 1)
    }
    LazyColumn(Modifier.weight(1f), listState) {
        if (summary == null) item { Text(Content.t("more.loading", "Загружаем…"), Modifier.padding(vertical = 8.dp), style = small) }
        item {
            // The current offer's saving, else the best saving over all offers.
            val saving = current?.let { saving(it) } ?: offers.mapNotNull { saving(it) }.maxOrNull()
            Segmented(yearly.value, saving) { yearly.value = it }
        }
        items(visible, key = { it.plan }) { o ->
            // With the switch on year and a yearly price, that price replaces the monthly one.
            val amount = if (yearly.value) o.year ?: o.month else o.month
            PlanCard(o, amount, yearly.value, o.plan == current?.plan) { plan.value = o.plan }
        }
        if (codeOpen.value) item { CodeCard(scope, context, {}, code, codeOpen, message) }
    }
    val text = message.value
    if (text != null) Text(text, Modifier.padding(top = 8.dp), style = small)
    if (current != null) {
        // current comes from the visible offers, which in year mode all have a yearly price.
        val amount = if (yearly.value) current.year ?: current.month else current.month
        Spacer(Modifier.height(12.dp))
        PrimaryButton(Content.t("renew.continue", "Продолжить") + " · " + rub(amount)) {
            PlanPickAction(current, amount, message, yearly, selected)()
        }
    }
    // The code link shows until the code card is opened; a 16 dp gap takes its place after.
    if (!codeOpen.value) {
        Text(
            Content.t("renew.have_code2", "Есть код оплаты"),
            Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 8.dp).clip(RoundedCornerShape(12.dp))
                .clickable { codeOpen.value = true }.padding(vertical = 10.dp),
            style = link,
            textAlign = TextAlign.Center,
        )
    } else {
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * The payment methods for [chosen]: the summary card, card transfer (confirmed first; the details
 * come in Messages), Telegram Stars, the note that the subscription renews itself, the message.
 */
@Composable
private fun ColumnScope.PayMethods(
    chosen: Triple<Account.Offer, String, Int>,
    busy: MutableState<Boolean>,
    step: MutableState<String>,
    message: MutableState<String?>,
    scope: CoroutineScope,
    context: Context,
) {
    val (offer, period, amount) = chosen
    // Only the exact "month" takes the month wording; anything else the year's.
    val periodText = Content.t(
        if ("month" == period) "renew.on_month" else "renew.on_year",
        if ("month" == period) "на месяц" else "на год",
    )
    Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
        MuonCard { StepRowContent(offer, periodText, amount)(this) }
        Spacer(Modifier.height(16.dp))
        // The hint stands under the button.
        PrimaryButton(Content.t("pay.by_card", "Перевод на карту"), null, !busy.value, true) { step.value = "confirm" }
        Text(Content.t("pay.by_card_hint2", "реквизиты придут в «Сообщения»"), Modifier.fillMaxWidth().padding(top = 4.dp), style = small, textAlign = TextAlign.Center)
        if (step.value == "confirm") {
            Spacer(Modifier.height(12.dp))
            MuonCard(Night.trail) {
                Text(Content.t("pay.confirm_title", "Перевод на карту"), style = body)
                // "«title» на <period> — price.": the period text already reads "на …".
                Text(
                    "«${offer.title}» $periodText — ${rub(amount)}.\n\n" +
                        Content.t("pay.confirm_body", "Реквизиты и инструкцию пришлём в «Сообщения». Когда перевод придёт, подписка продлится сама — вводить ничего не нужно."),
                    Modifier.padding(top = 8.dp),
                    style = small,
                )
                ConfirmRow(Content.t("pay.continue", "Продолжить"), link, step, 0, busy, scope) {
                    renewAction({ openPayRequest(context, offer.plan, period) }, null, message, busy)
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        // The button stays enabled; only its glow follows busy.
        SecondaryButton(Content.t("pay.by_stars", "Звёздами в Telegram"), null, true, !busy.value) {
            scope.launch { payByStars(context, offer.plan, period, message) }
        }
        Text(Content.t("pay.by_stars_hint2", "счёт откроется в Telegram"), Modifier.fillMaxWidth().padding(top = 4.dp), style = small, textAlign = TextAlign.Center)
        Row(Modifier.padding(top = 24.dp), verticalAlignment = Alignment.CenterVertically) {
            IconDisc(Night.trail) { Glyph(Night.trail, icon = IconCheck) }
            Text(
                Content.t("pay.auto_extend", "Подписка продлится сама, как только оплата придёт."),
                Modifier.padding(start = 14.dp),
                style = small.copy(fontSize = 17.sp, lineHeight = 24.sp),
            )
        }
        val text = message.value
        if (text != null) Text(text, Modifier.padding(vertical = 12.dp), style = small)
    }
}

/**
 * Opens a card-transfer request for [plan] and [period]; the account is refreshed after, and its
 * pay_request then carries it. Blocking. The path and body follow the cancel path
 * (/pay-requests/{id}/cancel) and the Stars invoice's {"plan","period"}.
 */
internal fun openPayRequest(context: Context, plan: String, period: String): Account.R =
    callThenRefresh(context, "/pay-requests", JSONObject().put("plan", plan).put("period", period).toString())

/**
 * The payment-code card: the heading, where codes come from, the field and "Применить" (off while
 * the field is blank). A code that works clears the field, closes the card ([visible]) and calls
 * [onDone]; what the server says goes to [message].
 */
@Composable
private fun CodeCard(
    scope: CoroutineScope,
    context: Context,
    onDone: () -> Unit,
    input: MutableState<String>,
    visible: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    Spacer(Modifier.height(12.dp))
    MuonCard {
        Text(Content.t("renew.code", "Кодом оплаты"), style = h2)
        Text(
            Content.t("renew.code_where", "Код на месяц или на год продаём мы и доверенные продавцы. Напишите нам в «Сообщениях» — подскажем."),
            Modifier.padding(top = 6.dp),
            style = small,
        )
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            BasicTextField(
                input.value,
                { input.value = it },
                Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(Night.bgBase)
                    .border(1.dp, Night.hairline, RoundedCornerShape(12.dp)).padding(12.dp),
                textStyle = body,
                singleLine = true,
                cursorBrush = SolidColor(Night.trail),
            )
            Spacer(Modifier.size(12.dp))
            Text(
                Content.t("more.apply", "Применить"),
                // Whitespace only counts as blank.
                Modifier.clip(RoundedCornerShape(12.dp)).clickable(enabled = input.value.isNotBlank()) {
                    scope.launch { applyCode(context, input, { visible.value = false; onDone() }, message) }
                }.padding(8.dp),
                style = link,
            )
        }
    }
}

/**
 * The month/year switch; the year side carries the [saving] in percent when there is one.
 * [onSelect] gets true for the year.
 */
@Composable
fun Segmented(yearly: Boolean, saving: Int?, onSelect: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(bottom = 4.dp).clip(RoundedCornerShape(14.dp)).background(Night.glass)
            .border(1.dp, Night.hairline, RoundedCornerShape(14.dp)).padding(4.dp),
    ) {
        for (year in listOf(false, true)) {
            val on = year == yearly
            val label = if (year) Content.t("renew.on_year", "на год") else Content.t("renew.on_month", "на месяц")
            Text(
                if (year && saving != null) "$label · −$saving\u00a0%" else label,
                Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                    .background(if (on) Night.trail.copy(alpha = 0.14f) else Night.glass.copy(alpha = 0f))
                    .clickable { onSelect(year) }.padding(vertical = 10.dp),
                style = small.copy(color = if (on) Night.trail else Night.text2, fontWeight = FontWeight.W600),
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * What the year saves against twelve months, in whole percent; null without a yearly price or
 * when it saves nothing.
 */
fun saving(offer: Account.Offer): Int? {
    val year = offer.year ?: return null
    if (offer.month <= 0) return null
    return (100 - year * 100 / (offer.month * 12)).takeIf { it > 0 }
}

/** One plan: its title, the [amount] for the period; the [current] one edged in the trail colour. */
@Composable
fun PlanCard(offer: Account.Offer, amount: Int, yearly: Boolean, current: Boolean, onClick: () -> Unit) {
    Box(Modifier.padding(top = 12.dp).clip(RoundedCornerShape(20.dp)).clickable(onClick = onClick)) {
        MuonCard(if (current) Night.trail else null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(offer.title, Modifier.weight(1f), style = body.copy(fontWeight = FontWeight.W600))
                Column(horizontalAlignment = Alignment.End) {
                    Text(rub(amount), style = body.copy(fontWeight = FontWeight.W600))
                    Text(if (yearly) Content.t("renew.on_year", "на год") else Content.t("renew.on_month", "на месяц"), style = small)
                }
            }
        }
    }
}

/** A ruble amount: the digits grouped as Russian writes them, then a no-break space and ₽. */
fun rub(amount: Int): String = String.format(Locale("ru"), "%,d", amount) + "\u00a0\u20bd"

/** The large amount of a price. */
val priceStyle = TextStyle(Night.text1, fontSize = 32.sp, fontWeight = FontWeight.W600, fontFamily = Onest, lineHeight = 40.sp)

/**
 * One numbered step: [state] 0 done (a check), 1 current (filled), 2 not reached (dimmed); a tap
 * runs [onClick]. [first] and [last] drop the outer gap.
 */
@Composable
fun Step(n: Int, label: String, state: Int, first: Boolean, last: Boolean, onClick: () -> Unit) {
    val color = if (state == 2) Night.text3 else Night.trail
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick)
            .padding(top = if (first) 0.dp else 6.dp, bottom = if (last) 0.dp else 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(28.dp).clip(CircleShape)
                .then(if (state == 1) Modifier.background(color) else Modifier.border(1.5.dp, color, CircleShape)),
            contentAlignment = Alignment.Center,
        ) {
            if (state == 0) Glyph(color, Modifier.size(16.dp), IconCheck)
            else Text("$n", style = small.copy(color = if (state == 1) Night.bgBase else color, fontSize = 14.sp, fontWeight = FontWeight.W600))
        }
        Text(label, Modifier.padding(start = 12.dp), style = body.copy(color = if (state == 2) Night.text2 else Night.text1, fontSize = 17.sp))
    }
}

/** The check mark of the icon set. */
val IconCheck: (Path, Float) -> Unit = { p, s -> p.moveTo(5f * s, 12.5f * s); p.lineTo(10f * s, 17f * s); p.lineTo(19f * s, 7.5f * s) }

/**
 * A confirmation card's action row: [label] runs [action] in the screen's [scope] (busy while it runs,
 * the card closed, so the card's own scope would end it), and PayWindowContent's link of [kind]
 * closes the card.
 */
@Composable
internal fun ConfirmRow(
    label: String, style: TextStyle, step: MutableState<String>, kind: Int, busy: MutableState<Boolean>,
    scope: CoroutineScope, action: suspend () -> Unit,
) {
    Row {
        Text(
            label,
            Modifier.clickable {
                busy.value = true
                step.value = ""
                scope.launch { action() }
            }.padding(12.dp),
            style = style,
        )
        PayWindowContent(step, kind).Render()
    }
}
