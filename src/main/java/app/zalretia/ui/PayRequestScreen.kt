/*
 * The open pay request (card transfer): its card with the amount to copy, the steps, the details
 * once the operator sent them, "Я перевёл" with the sender's name, cancelling after a
 * confirmation.
 */
package app.zalretia.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zalretia.net.Account
import app.zalretia.net.Content
import org.json.JSONObject

/**
 * The screen of the open pay [request]. [messages] is the chat, where the operator's details for
 * it come; a tap on a step opens it through [onMessages].
 */
@Composable
fun PayRequestScreen(request: Account.PayRequest, messages: List<Content.Msg>, onBack: () -> Unit, onMessages: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<String?>(null) }
    // "sent" or "cancel" while that confirmation shows; PayWindowContent's links write their own
    // keys, which close it.
    val step = remember { mutableStateOf("") }
    val sender = remember { mutableStateOf("") }
    val details = payDetails(request, messages)
    val received = details != null
    val saidSent = request.saidSent
    val periodText = Content.t(
        if ("month" == request.period) "renew.on_month" else "renew.on_year",
        if ("month" == request.period) "на месяц" else "на год",
    )
    Screen(Content.t("pay.by_card", "Перевод на карту"), onBack) {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            MuonCard(Signal.attention) { PayRequestHeader(request, periodText) }
            val steps = listOf(
                Pair(Content.t("pay.step1", "Заявка создана"), 0),
                Pair(if (received) Content.t("pay.step2", "Реквизиты пришли") else Content.t("pay.step2_wait", "Ждём реквизиты"), 1),
                Pair(Content.t("pay.step3", "Переведите по ним"), 2),
                Pair(Content.t("pay.step4", "Подписка продлится сама"), 3),
            )
            // The current step: no details yet → 1, transfer reported → 3, else 2.
            val active = when {
                !received -> 1
                saidSent -> 3
                else -> 2
            }
            Spacer(Modifier.height(12.dp))
            MuonCard(contentPadding = PaddingValues(20.dp, 16.dp, 20.dp, 16.dp)) { StepRowContent(steps, active, onMessages)(this) }
            if (details != null) {
                Spacer(Modifier.height(12.dp))
                MuonCard {
                    Text(Content.t("pay.details_head", "Реквизиты"), Modifier.padding(bottom = 8.dp), style = h2)
                    MessageBody(details.text)
                }
            }
            Spacer(Modifier.height(8.dp))
            // Three exclusive states: waiting for the details, the button once they came, and
            // checking once the transfer is reported (whether or not details came).
            if (!received && !saidSent) {
                Text(
                    Content.t("pay.wait_details", "Реквизиты пришлём в «Сообщения», обычно в течение нескольких часов. Когда придут, здесь появится кнопка «Я перевёл»."),
                    Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    style = small.copy(fontSize = 17.sp, lineHeight = 24.sp),
                    textAlign = TextAlign.Center,
                )
            } else if (!saidSent) {
                PrimaryButton(Content.t("pay.sent", "Я перевёл"), null, !busy.value, false) { step.value = "sent" }
            } else {
                Text(
                    Content.t("pay.waiting_check", "Проверяем перевод. Как только увидим — продлим и напишем в «Сообщения»."),
                    Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    style = small.copy(fontSize = 17.sp, lineHeight = 24.sp),
                    textAlign = TextAlign.Center,
                )
            }
            if (step.value == "sent") {
                Spacer(Modifier.height(12.dp))
                MuonCard(Night.trail) {
                    Text(Content.t("pay.sent_title", "Сообщить о переводе"), Modifier.padding(bottom = 12.dp), style = body)
                    PayWindowContent(sender, 4).Render()
                    ConfirmRow(Content.t("pay.sent_send", "Отправить"), link, step, 3, busy, scope) {
                        renewAction({ saySent(context, request, sender.value) }, null, status, busy)
                    }
                }
            }
            // The cancel link shows in every state; only busy turns it off.
            Text(
                Content.t("pay.cancel_request2", "Отменить заявку"),
                Modifier.fillMaxWidth().padding(top = 6.dp).clip(RoundedCornerShape(12.dp))
                    .clickable(enabled = !busy.value) { step.value = "cancel" }.padding(vertical = 10.dp),
                style = link.copy(color = Night.text2),
                textAlign = TextAlign.Center,
            )
            if (step.value == "cancel") {
                MuonCard(Signal.danger) {
                    Text(Content.t("pay.cancel_title", "Отменить заявку?"), style = body)
                    Text(
                        Content.t("pay.cancel_body", "Если вы уже перевели деньги, не отменяйте — напишите нам в «Сообщения»."),
                        Modifier.padding(top = 8.dp),
                        style = small,
                    )
                    ConfirmRow(Content.t("pay.cancel_yes", "Отменить заявку"), link.copy(color = Signal.danger), step, 2, busy, scope) {
                        renewAction({ callThenRefresh(context, "/pay-requests/${request.id}/cancel", "{}") }, null, status, busy)
                    }
                }
            }
            val text = status.value
            if (text != null) {
                Text(text, Modifier.fillMaxWidth().padding(vertical = 12.dp), style = small, textAlign = TextAlign.Center)
            }
        }
    }
}

/**
 * Reports the transfer of [request] as made, with the sender's name as the bank shows it (may be
 * empty); the account is refreshed after. Blocking. The path is shaped like the cancel path
 * (/pay-requests/{id}/cancel).
 */
internal fun saySent(context: Context, request: Account.PayRequest, sender: String): Account.R =
    callThenRefresh(context, "/pay-requests/${request.id}/sent", JSONObject().put("sender", sender.trim()).toString())

/**
 * The request's card: the waiting or checking chip and its number, "title · period", the amount
 * with its kopecks (auto-sized 24–40 sp) and a chip that copies it, and the hint to send exactly
 * that.
 */
@Composable
private fun PayRequestHeader(request: Account.PayRequest, periodText: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Chip(
            if (request.saidSent) Content.t("pay.chip_checking", "Проверяем перевод") else Content.t("pay.chip_waiting", "Ждём перевод"),
            Signal.attention,
        )
        Spacer(Modifier.weight(1f))
        Text("№" + request.id, Modifier.padding(start = 8.dp), maxLines = 1, style = small.copy(fontSize = 17.sp))
    }
    Text(request.title + " · " + periodText, Modifier.padding(top = 12.dp), style = small.copy(fontSize = 17.sp, lineHeight = 24.sp))
    // amountKop is in kopecks: 123405 shows as "1 234,05 ₽"; rub's two-character " ₽" is cut to
    // put the kopecks in.
    val rubles = request.amountKop / 100
    val kopecks = (request.amountKop % 100).toString().padStart(2, '0')
    val head = rub(rubles).let { it.take((it.length - 2).coerceAtLeast(0)) }
    BasicText(
        "$head,$kopecks\u00a0\u20bd",
        style = priceStyle,
        maxLines = 1,
        autoSize = TextAutoSize.StepBased(24.sp, 40.sp, 0.25.sp),
    )
    // The copied amount has no grouping or sign ("1234,05"), so it pastes as is; the kopecks stay
    // because the transfer is recognised by them.
    CopyChip("$rubles,$kopecks", Modifier.padding(top = 10.dp))
    Text(
        Content.t("pay.exact_hint", "Переведите ровно эту сумму, с копейками — по ней мы узнаем ваш перевод."),
        Modifier.padding(top = 12.dp),
        style = small.copy(fontSize = 17.sp, lineHeight = 24.sp),
    )
}

/** A chip that copies [text] to the clipboard when tapped and then says «Скопировано» for a while. */
@Composable
fun CopyChip(text: String, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val copied = remember { mutableStateOf(false) }
    LaunchedEffect(copied.value) { hideCopiedAfterDelay(copied) }
    Box(
        modifier.clip(RoundedCornerShape(50)).clickable {
            (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(text, text))
            copied.value = true
        },
    ) {
        Chip(if (copied.value) "Скопировано" else text, Night.trail)
    }
}
