/*
 * The "Ещё" screen: the update offer, the subscription status card, the menu, the version with the
 * manual update check.
 */
package app.zalretia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zalretia.net.Account
import app.zalretia.net.AppUpdate
import app.zalretia.net.Content
import com.myuon.app.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The More screen. [onUpdate] is the update button, [onStatus] the status card's button (renew or
 * the open pay request); the menu rows open family, the bypass list, messages and help. The
 * account is refreshed each time the screen comes to the front; a refresh error shows under the
 * list.
 */
@Composable
fun MoreScreen(
    onBack: () -> Unit,
    onUpdate: () -> Unit,
    onStatus: () -> Unit,
    onFamily: () -> Unit,
    onBypass: () -> Unit,
    onMessages: () -> Unit,
    onHelp: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val summary = Account.summary.collectAsState()
    // Set true by the manual check when it finds a new version: the offer then shows under the
    // version line instead of on top.
    val updateFound = remember { mutableStateOf<Boolean?>(false) }
    val message = remember { mutableStateOf<String?>(null) }
    RefreshOnResume {
        scope.launch {
            val r = withContext(Dispatchers.IO) { moreScreenAction(0, context) }
            message.value = (r as? Account.R.Err)?.text
        }
    }
    Screen(stringResource(R.string.cd_more), onBack) {
        LazyColumn(Modifier.weight(1f)) {
            if (updateFound.value != true) item { UpdateRow(onUpdate) }
            item {
                val value = summary.value
                if (value == null) {
                    Text(Content.t("more.loading", "Загружаем…"), Modifier.padding(vertical = 8.dp), style = small)
                } else {
                    val messages = Content.messages.collectAsState()
                    // The notice on the card needs the operator's details message for the request.
                    val details = value.payRequest?.let { payDetails(it, messages.value) }
                    StatusCard(value, onStatus, details != null)
                }
            }
            item {
                MoreMenu(
                    listOf(
                        MoreItem(Content.t("more.invite", "Пригласить близкого"), null, null, onFamily) {
                            Glyph(Night.trail, icon = IconFamily)
                        },
                        MoreItem(Content.t("bypass.title", "Работают напрямую"), null, null, onBypass) {
                            Glyph(Night.trail, icon = IconSplit)
                        },
                        MoreItem(Content.t("more.write_us", "Написать нам"), null, null, onMessages) {
                            Glyph(Night.trail, icon = IconMessage)
                        },
                        MoreItem(Content.t("more.help", "Помощь"), null, null, onHelp) {
                            Glyph(Night.trail, icon = IconHelp)
                        },
                    ),
                )
            }
            item {
                Column(
                    Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(String.format(Content.t("more.version", "Мюон %s"), "0.32"), style = small)
                    // No key: the result stays until checkForUpdate clears it, and while it shows
                    // the link is off.
                    val status = remember { mutableStateOf<String?>(null) }
                    Text(
                        status.value ?: Content.t("upd.check", "Проверить обновления"),
                        Modifier.clip(RoundedCornerShape(12.dp))
                            .clickable(enabled = status.value == null) {
                                scope.launch { checkForUpdate(context, updateFound, status) }
                            }
                            .padding(8.dp, 8.dp),
                        style = link.copy(color = if (status.value == null) Night.trail else Night.text2, fontSize = 17.sp),
                        textAlign = TextAlign.Center,
                    )
                }
                if (updateFound.value == true) UpdateRow(onUpdate)
            }
        }
        val text = message.value
        if (text != null) Text(text, Modifier.padding(vertical = 12.dp), style = small)
    }
}

/** The menu card: one row per item, the icon, the label, its value on the right and a line under. */
@Composable
private fun MoreMenu(items: List<MoreItem>) {
    Spacer(Modifier.height(12.dp))
    MuonCard(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp)) {
        for (item in items) {
            Row(
                Modifier.fillMaxWidth().clickable(onClick = item.onClick).padding(vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                item.icon()
                Column(Modifier.weight(1f).padding(start = 14.dp)) {
                    Text(item.label, style = body)
                    if (item.sub != null) Text(item.sub, style = small)
                }
                if (item.value != null) Text(item.value, style = small)
            }
        }
    }
}

/**
 * The subscription card: the heading with the days-left chip, "title · N мест · до <date>", the
 * notice when the details of an open pay request came ([hasDetails]) and it is not yet marked
 * sent, and the button: "Открыть заявку" with a request, else "Продлить".
 */
@Composable
fun StatusCard(summary: Account.Summary, onClick: () -> Unit, hasDetails: Boolean) {
    val dateFormat = remember { SimpleDateFormat("d MMMM yyyy", Locale("ru")) }
    val left = summary.daysLeft
    // The chip: days left, red once expired, the warning colour at three days or fewer (as the
    // banner warns).
    val color = when {
        summary.status == "expired" -> Signal.danger
        left <= 3 -> Signal.attention
        else -> Signal.ok
    }
    Spacer(Modifier.height(12.dp))
    MuonCard {
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Only the exact status "trial" selects the trial heading.
            val title = if (summary.status == "trial") Content.t("sub.trial_head", "Пробный период")
            else Content.t("sub.head", "Подписка")
            Text(title, Modifier.align(Alignment.CenterVertically).padding(end = 8.dp), style = h2)
            Box(Modifier.align(Alignment.CenterVertically)) { Chip("$left\u00a0${daysWord(left)}", color) }
        }
        // An expired subscription shows no end date; paidUntil is in seconds.
        val until = if (summary.status == "expired") "" else
            " · " + (Content.t("sub.until", "до") + " " + dateFormat.format(Date(summary.paidUntil * 1000L))).replace(' ', '\u00A0')
        val seats = summary.seats
        // 2 to 4 take "места", larger counts "мест"; a single seat adds nothing.
        val seatsPart = if (seats > 1) " · " + seats + " " + (if (seats in 2..4) "места" else "мест") else ""
        Text(
            summary.title + seatsPart + until,
            Modifier.padding(top = 10.dp, bottom = 14.dp),
            style = small.copy(fontSize = 17.sp, lineHeight = 24.sp),
        )
        val pay = summary.payRequest
        if (pay != null && hasDetails && !pay.saidSent) {
            Text(
                String.format(Content.t("sub.details_came", "Пришли реквизиты по заявке №%d"), pay.id),
                Modifier.padding(bottom = 12.dp),
                style = small.copy(color = Signal.attention, fontSize = 17.sp, fontWeight = FontWeight.W600, lineHeight = 24.sp),
            )
        }
        SecondaryButton(
            if (pay != null) Content.t("sub.open_request", "Открыть заявку") else Content.t("sub.renew", "Продлить"),
            onClick = onClick,
        )
    }
}

/**
 * The update offer card while a newer version is offered; nothing otherwise. The button is
 * [onUpdate]; it is off while the update downloads, is checked or installs.
 */
@Composable
fun UpdateRow(onUpdate: () -> Unit) {
    val offer = AppUpdate.offer.collectAsState().value ?: return
    val progress = AppUpdate.progress.collectAsState()
    val p = progress.value
    val busy = p is AppUpdate.Progress.Downloading || p == AppUpdate.Progress.Verifying || p == AppUpdate.Progress.Installing
    Box(Modifier.padding(bottom = 12.dp)) {
        MuonCard { UpdateOffer("update", busy, onUpdate, offer, progress) }
    }
}

/** The offer: the download disc, "Вышла версия <name>", the notes' first line, a failure, the button. */
@Composable
private fun ColumnScope.UpdateOffer(
    tag: String,
    busy: Boolean,
    onClick: () -> Unit,
    offer: AppUpdate.Offer,
    progress: State<AppUpdate.Progress>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconDisc(Night.trail, 52.dp) { Glyph(Night.trail, Modifier.size(26.dp), IconDownload) }
        Column(Modifier.padding(start = 14.dp)) {
            val name = offer.name
            // Keeps the version on the same line as the word before it.
            val title = String.format(Content.t("upd.out", "Вышла версия %s"), name).replace(" $name", "\u00a0$name")
            Text(title, style = h2.copy(fontSize = 21.sp))
            // Null notes, or notes made only of blank lines, show no second line.
            val line = offer.notes?.lineSequence()?.firstOrNull { it.isNotBlank() }
            if (line != null) {
                Text(
                    line.trim().trimStart('\u2022', '-', '\u2014', ' '),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = small.copy(fontSize = 17.sp, lineHeight = 24.sp),
                )
            }
        }
    }
    val failed = progress.value as? AppUpdate.Progress.Failed
    if (failed != null) {
        Text(failed.reason, Modifier.padding(top = 12.dp), style = small.copy(color = Signal.danger))
    }
    Spacer(Modifier.height(16.dp))
    PrimaryButton(updateButton(progress.value), tag, !busy, false, onClick)
}

/** The update button's label for [p]: the percent while downloading, "Проверяем…" while checked. */
fun updateButton(p: AppUpdate.Progress): String = when (p) {
    is AppUpdate.Progress.Downloading -> "${p.percent}\u00a0%"
    AppUpdate.Progress.Verifying, AppUpdate.Progress.Installing -> "Проверяем…"
    else -> "Обновить"
}

// Icons of the set, in the 24-unit grid scaled by s.

/** Two people. */
val IconFamily: (Path, Float) -> Unit = { p, s ->
    p.addOval(Rect(5.8f * s, 4.8f * s, 12.2f * s, 11.2f * s))
    p.moveTo(3.5f * s, 19f * s); p.cubicTo(4.1f * s, 15.8f * s, 6.3f * s, 14f * s, 9f * s, 14f * s)
    p.cubicTo(11.7f * s, 14f * s, 13.9f * s, 15.8f * s, 14.5f * s, 19f * s)
    p.addOval(Rect(14.6f * s, 6.6f * s, 19.4f * s, 11.4f * s))
    p.moveTo(16f * s, 14.2f * s); p.cubicTo(18.4f * s, 14.3f * s, 20f * s, 15.8f * s, 20.5f * s, 18.5f * s)
}

/** The split: a stem bending right into an arrow, and an arrow up. */
val IconSplit: (Path, Float) -> Unit = { p, s ->
    p.moveTo(8f * s, 21f * s); p.lineTo(8f * s, 13f * s); p.cubicTo(8f * s, 9.5f * s, 10.5f * s, 7.5f * s, 14f * s, 7.5f * s)
    p.lineTo(19f * s, 7.5f * s)
    p.moveTo(15.5f * s, 4f * s); p.lineTo(19f * s, 7.5f * s); p.lineTo(15.5f * s, 11f * s)
    p.moveTo(8f * s, 9f * s); p.lineTo(8f * s, 3.5f * s); p.moveTo(5f * s, 6.5f * s); p.lineTo(8f * s, 3.5f * s)
    p.lineTo(11f * s, 6.5f * s)
}

/** A circle with a question mark. */
val IconHelp: (Path, Float) -> Unit = { p, s ->
    p.addOval(Rect(3f * s, 3f * s, 21f * s, 21f * s))
    p.moveTo(9.6f * s, 9.3f * s); p.cubicTo(9.6f * s, 7.9f * s, 10.7f * s, 6.8f * s, 12.1f * s, 6.8f * s)
    p.cubicTo(13.5f * s, 6.8f * s, 14.6f * s, 7.9f * s, 14.6f * s, 9.3f * s)
    p.cubicTo(14.6f * s, 10.4f * s, 13.9f * s, 11.3f * s, 13f * s, 11.7f * s)
    p.cubicTo(12.3f * s, 12f * s, 12f * s, 12.5f * s, 12f * s, 13.2f * s); p.lineTo(12f * s, 13.8f * s)
    p.moveTo(12f * s, 17f * s); p.lineTo(12f * s, 17.05f * s)
}

/** The speech bubble. */
val IconMessage: (Path, Float) -> Unit = { p, s ->
    p.moveTo(4f * s, 5f * s); p.lineTo(20f * s, 5f * s); p.lineTo(20f * s, 16f * s); p.lineTo(10f * s, 16f * s)
    p.lineTo(5f * s, 20f * s); p.lineTo(5f * s, 16f * s); p.lineTo(4f * s, 16f * s); p.close()
}

/** An arrow down onto a line: the set's arrow up turned over, over a base. */
val IconDownload: (Path, Float) -> Unit = { p, s ->
    p.moveTo(12f * s, 4f * s); p.lineTo(12f * s, 16f * s); p.moveTo(6f * s, 10f * s); p.lineTo(12f * s, 16f * s)
    p.lineTo(18f * s, 10f * s); p.moveTo(5f * s, 20f * s); p.lineTo(19f * s, 20f * s)
}
