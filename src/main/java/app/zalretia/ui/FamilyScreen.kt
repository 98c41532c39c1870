/*
 * The family screen: the seat discs, the devices with the free-seat action and its confirmation,
 * the invite code and the count of free seats.
 */
package app.zalretia.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zalretia.net.Account
import app.zalretia.net.Content
import com.myuon.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The family screen; its title is the More row that opens it. */
@Composable
fun FamilyScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val summary = Account.summary.collectAsState().value
    // The status line under the devices: a message and whether it tells of success.
    val status = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val invite = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(status.value) { clearNoteAfterDelay(status) }
    Screen(Content.t("more.invite", "Пригласить близкого"), onBack) {
        if (summary == null) {
            Text(Content.t("more.loading", "Загружаем…"), style = small)
        } else {
            LazyColumn(Modifier.weight(1f)) {
                item { FamilyCard(summary, { id -> scope.launch { freeSeat(context, id as String, status) } }, status.value) }
                item { FamilyFooter(summary, summary.devices.size, invite) { scope.launch { loadInviteCode(context, invite, status) } } }
            }
        }
    }
}

/** Frees seat [id] (the account is refreshed after); [status] says it is freed, or the error. */
private suspend fun freeSeat(context: Context, id: String, status: MutableState<Pair<String, Boolean>?>) {
    status.value = when (val r = withContext(Dispatchers.IO) { callThenRefresh(context, "/seats/$id/free", "{}") }) {
        is Account.R.Ok -> Content.t(
            "more.freed",
            "\u041c\u0435\u0441\u0442\u043e \u043e\u0441\u0432\u043e\u0431\u043e\u0436\u0434\u0435\u043d\u043e.",
        ) to true
        is Account.R.Err -> r.text to false
    }
}

/**
 * The seats card: one disc per seat (the own seat filled, other devices tinted, free seats
 * outlined), a row per device with "Освободить место" for the owner, the status line; and the
 * confirmation when a seat is to be freed.
 */
@Composable
fun FamilyCard(summary: Account.Summary, onAction: (Any?) -> Unit, status: Pair<String, Boolean>?) {
    val seatToFree = remember { mutableStateOf<Account.Device?>(null) }
    MuonCard {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(bottom = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            for (seat in 0 until summary.seats) {
                // Device i sits on seat i; seats past the list stay empty.
                val device = summary.devices.getOrNull(seat)
                val color = SeatColors[seat % SeatColors.size]
                val fill = when {
                    device == null -> Modifier.border(1.5.dp, Night.text2.copy(alpha = 0.22f), CircleShape)
                    device.me -> Modifier.background(color)
                    else -> Modifier.background(color.copy(alpha = 0.18f)).border(1.5.dp, color.copy(alpha = 0.55f), CircleShape)
                }
                Box(Modifier.size(46.dp).clip(CircleShape).then(fill), contentAlignment = Alignment.Center) {
                    if (device != null) {
                        val label = if (device.me) Content.t("fam.you", "Вы") else (seat + 1).toString()
                        Text(label, maxLines = 1, style = small.copy(color = if (device.me) Night.bgBase else color, fontWeight = FontWeight.W600))
                    }
                }
            }
        }
        for ((index, device) in summary.devices.withIndex()) {
            val color = SeatColors[index % SeatColors.size]
            Box(Modifier.fillMaxWidth().height(1.dp).background(Night.hairline))
            Row(Modifier.fillMaxWidth().heightIn(min = 72.dp).padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconDisc(color) { Glyph(color, icon = IconPhone) }
                Column(Modifier.weight(1f).padding(start = 14.dp)) {
                    Text(
                        if (device.me) Content.t("more.this_device", "Это устройство")
                        else Content.t("more.device", "Устройство") + " " + device.short,
                        style = body,
                    )
                    // Only the owner frees seats, never their own; others see who owns.
                    if (summary.owner && !device.me) {
                        Text(
                            Content.t("fam.free_seat", "Освободить место"),
                            Modifier.clip(RoundedCornerShape(8.dp)).clickable { seatToFree.value = device }.padding(vertical = 4.dp),
                            style = small.copy(color = Signal.danger, fontSize = 17.sp, fontWeight = FontWeight.W500),
                        )
                    } else if (device.owner) {
                        Text(Content.t("more.owner", "владелец"), style = small.copy(fontSize = 17.sp))
                    }
                }
            }
        }
        if (status != null) {
            Box(Modifier.fillMaxWidth().height(1.dp).background(Night.hairline))
            Text(status.first, Modifier.padding(vertical = 12.dp), style = small.copy(color = if (status.second) Signal.ok else Night.text2))
        }
    }
    val device = seatToFree.value
    if (device != null) {
        val haptic = LocalHapticFeedback.current
        Spacer(Modifier.height(12.dp))
        MuonCard(Signal.danger) {
            Text(Content.t("fam.free_title", "Освободить место?"), style = body)
            Row {
                Text(
                    Content.t("more.free", "Освободить"),
                    Modifier.clickable {
                        haptic.performHapticFeedback(HapticFeedbackType.Confirm)
                        // Cleared before the action, which then sees no pending seat.
                        seatToFree.value = null
                        onAction(device.id)
                    }.padding(12.dp),
                    style = link.copy(color = Signal.danger),
                )
                Text(
                    stringResource(R.string.btn_cancel),
                    Modifier.clickable { seatToFree.value = null }.padding(12.dp),
                    style = link.copy(color = Night.text2),
                )
            }
        }
    }
}

/**
 * Under the card: the invite code once asked for, else "Пригласить близкого" while a seat is free;
 * then how many seats are free (or that all are taken). [used] is the number of seats taken.
 */
@Composable
private fun FamilyFooter(summary: Account.Summary, used: Int, invite: MutableState<String?>, onInvite: () -> Unit) {
    val left = (summary.seats - used).coerceAtLeast(0)
    Spacer(Modifier.height(20.dp))
    val code = invite.value
    if (code != null) {
        MuonCard(horizontalAlignment = Alignment.CenterHorizontally) { Text(code, style = h2.copy(fontSize = 28.sp, letterSpacing = 2.sp)) }
    } else if (left > 0) {
        PrimaryButton(Content.t("more.invite", "Пригласить близкого"), onClick = onInvite)
    }
    val text = if (left > 0) {
        // 1 and 21 take "место"; 2–4, 22–24 "места"; 5–20 and 11–14 "мест".
        val last = left % 10
        val noun = when {
            last == 1 && left % 100 != 11 -> "место"
            last in 2..4 && left % 100 !in 12..14 -> "места"
            else -> "мест"
        }
        String.format(Content.t("fam.free_left", "Свободно ещё %d %s"), left, noun)
    } else {
        Content.t("fam.full", "Все места заняты. Освободите место, чтобы пригласить.")
    }
    Text(
        text,
        Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 16.dp),
        style = small.copy(fontSize = 17.sp, lineHeight = 24.sp),
        textAlign = TextAlign.Center,
    )
}

/** A phone: a rounded body with a speaker line. */
val IconPhone: (Path, Float) -> Unit = { p, s ->
    p.addRoundRect(RoundRect(7f * s, 3f * s, 17f * s, 21f * s, 2f * s, 2f * s))
    p.moveTo(11f * s, 18f * s); p.lineTo(13f * s, 18f * s)
}
