/*
 * The Messages screen (the support chat): the feed of days, pay threads and bubbles drawn by
 * MessageListItem, the reply strip, the hints and the composer; polled every 15 s while open.
 */
package app.zalretia.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zalretia.net.Content
import com.myuon.app.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** How many messages the feed shows at first, and how many more each «Показать раньше» adds. */
const val FEED_PAGE = 50

/** A colour as Wall keeps it: Color's own packed bits. */
private fun wall(packed: Long) = Color(packed.toULong())

/**
 * The support chat. [onEvent] posts a message event `(id, kind, text)`; [write] sends a new
 * message and [reply] a reply, each returning null or the line to show; [refresh] fetches the
 * conversation.
 */
@Composable
fun MessagesScreen(
    list: List<Content.Msg>,
    onBack: () -> Unit,
    onEvent: (Long, String, String?) -> Unit,
    write: suspend (String) -> String?,
    refresh: suspend () -> Unit,
    reply: suspend (Long, String) -> String?,
) {
    val limit = remember { mutableStateOf(FEED_PAGE) }
    val open = remember { mutableStateOf(setOf<Long>()) }
    val draft = remember { mutableStateOf("") }
    val replyTo = remember { mutableStateOf<Content.Msg?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val sending = remember { mutableStateOf(false) }
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val fmt = remember { SimpleDateFormat("HH:mm", Locale("ru")) }
    val rows = remember(list, limit.value, open.value) { messageFeed(list, limit.value, open.value) }
    val row = remember(rows, onEvent) { MessageListItem(rows, limit, open, onEvent, haptic, fmt, replyTo, error) }
    val listState = rememberLazyListState()
    MeasureScroll(listState)
    LaunchedEffect(Unit) { pollRefresh(refresh) }
    // What the feed shows of the operator's unread messages is reported as "shown", once for each
    // new set of them.
    LaunchedEffect(list.filter { !it.mine && !it.read }.map { it.key }) { app.zalretia.reportShown(list, onEvent) }
    // A new last row (a message sent or received) scrolls the feed to the end.
    LaunchedEffect(rows.lastOrNull()?.key) { if (rows.isNotEmpty()) listState.scrollToItem(rows.size - 1) }
    Column(
        Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(wall(Wall.top), wall(Wall.bottom))))
            .statusBarsPadding().navigationBarsPadding().imePadding()
            .padding(horizontal = 16.dp),
    ) {
        Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "←", style = h2,
                modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onBack).padding(12.dp),
            )
            Text(stringResource(R.string.cd_messages), style = h2)
        }
        if (list.isEmpty()) {
            Column(Modifier.weight(1f).fillMaxWidth(), Arrangement.Center, Alignment.CenterHorizontally) {
                Text(Content.t("messages.empty_title2", "Напишите нам"), style = h2)
                Text(
                    Content.t("messages.empty3", "Ответим здесь же, обычно в течение нескольких часов."),
                    modifier = Modifier.padding(top = 6.dp),
                    textAlign = TextAlign.Center,
                    style = small.copy(fontSize = 17.sp),
                )
            }
        } else {
            LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
                items(rows.size, key = { rows[it].key }) { row(this, it) }
            }
        }
        val quoted = replyTo.value
        if (quoted != null) {
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp).clip(RoundedCornerShape(14.dp))
                    .background(wall(Wall.theirs)).padding(start = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.width(3.dp).height(28.dp).clip(RoundedCornerShape(2.dp)).background(Night.trail))
                // At most 60 characters, newlines flattened to spaces.
                val text = Content.t("messages.replying", "Ответ на:") + " " + quoted.text.take(60)
                    .replace('\n', ' ') + if (quoted.text.length > 60) "…" else ""
                Text(
                    text, Modifier.weight(1f).padding(start = 10.dp),
                    maxLines = 1, overflow = TextOverflow.Ellipsis, style = small,
                )
                // Dismissing the quote only drops the reply target; the typed text stays.
                Box(Modifier.size(48.dp).clip(CircleShape).clickable { replyTo.value = null }, Alignment.Center) {
                    Text("✕", style = small)
                }
            }
        }
        // After the user's own last message (and no error), the wait hint.
        val last = if (error.value == null) list.lastOrNull() else null
        if (last != null && last.mine) {
            Text(
                Content.t("messages.wait_hint", "Обычно отвечаем в течение нескольких часов, иногда до 10. Повторять сообщение не нужно."),
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
                    .background(wall(Wall.chip), RoundedCornerShape(14.dp))
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                textAlign = TextAlign.Center,
                style = small.copy(color = Night.text2, fontSize = 14.sp, lineHeight = 19.sp),
            )
        }
        val err = error.value
        if (err != null) Text(err, Modifier.padding(top = 6.dp), style = small.copy(color = Signal.danger))
        Row(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 12.dp), verticalAlignment = Alignment.Bottom) {
            Box(
                Modifier.weight(1f).heightIn(min = 56.dp).clip(RoundedCornerShape(28.dp))
                    .background(wall(Wall.theirs)).border(1.dp, Night.hairline, RoundedCornerShape(28.dp))
                    .padding(horizontal = 20.dp, vertical = 14.dp),
                Alignment.CenterStart,
            ) {
                if (draft.value.isEmpty()) {
                    Text(
                        Content.t(
                            if (replyTo.value != null) "messages.reply_hint" else "messages.write_hint",
                            if (replyTo.value != null) "Ваш ответ…" else "Написать нам…",
                        ),
                        maxLines = 1, style = body.copy(color = Night.text3),
                    )
                }
                // The message input keeps at most 2000 characters; any edit clears the error.
                BasicTextField(
                    value = draft.value,
                    onValueChange = { draft.value = it.take(2000); error.value = null },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = body,
                    maxLines = 5,
                    cursorBrush = SolidColor(Night.trail),
                )
            }
            Spacer(Modifier.size(10.dp))
            // Blank input cannot be sent, and a second tap is blocked while a send is in flight.
            val canSend = !draft.value.isBlank() && !sending.value
            val send = remember(scope, write, reply) {
                SendAction(haptic, scope, draft, replyTo, sending, reply, write, error)
            }
            Box(
                Modifier.size(56.dp).clip(CircleShape)
                    .background(if (canSend) Night.trail else wall(Wall.sendOff))
                    .clickable(enabled = canSend, onClick = send),
                Alignment.Center,
            ) {
                Canvas(Modifier.size(26.dp)) { chevron(true, Night.bgBase) }
            }
        }
    }
}

/** The chevron of the icon set in the 24-unit grid of this canvas, [up] or down. */
private fun DrawScope.chevron(up: Boolean, color: Color) {
    val p = Path()
    ChevronPath(up)(p, size.minDimension / 24f)
    drawPath(p, color, style = Stroke(2f * size.minDimension / 24f, cap = StrokeCap.Round))
}

/**
 * The feed's rows for [list]: the last [limit] messages in time order (a «Показать раньше» row
 * first when there are more), a day row before each day's first message, and a pay thread
 * (messages that name one «№<n>», two or more of them) folded into one line at its first message;
 * its messages show while [open] holds n, else only its latest. A message ends its series when
 * the next one is the other side's, another day's, or more than five minutes later.
 */
fun messageFeed(list: List<Content.Msg>, limit: Int, open: Set<Long>): List<FeedRow> {
    @Suppress("UNCHECKED_CAST")
    val byTime = ThenByComparator(ThenByComparator(compareBy<Content.Msg> { it.at } as Comparator<Any?>, 0), 3)
    val sorted = list.sortedWith(byTime)
    val shown = sorted.takeLast(limit)
    val number = Regex("№(\\d+)")
    val threads = LinkedHashMap<Long, MutableList<Content.Msg>>()
    for (m in shown) {
        val n = number.find(m.text)?.groupValues?.get(1)?.toLongOrNull() ?: continue
        threads.getOrPut(n) { mutableListOf() }.add(m)
    }
    val threadOf = HashMap<String, Long>()
    for ((n, ms) in threads) if (ms.size > 1) for (m in ms) threadOf[m.key] = n
    val day = SimpleDateFormat("yyyyMMdd", Locale("ru"))
    val label = SimpleDateFormat("d MMMM", Locale("ru"))
    val visible = shown.filter { m ->
        val n = threadOf[m.key]
        n == null || n in open || threads.getValue(n).last() == m
    }
    val rows = ArrayList<FeedRow>()
    if (sorted.size > shown.size) rows.add(FeedRow.More.INSTANCE)
    var lastDay: String? = null
    val started = HashSet<Long>()
    for ((i, m) in visible.withIndex()) {
        val d = day.format(Date(m.at * 1000L))
        if (d != lastDay) {
            rows.add(FeedRow.Day(label.format(Date(m.at * 1000L)), d))
            lastDay = d
        }
        val n = threadOf[m.key]
        if (n != null && started.add(n)) {
            val ms = threads.getValue(n)
            val keys = LinkedHashSet<String>()
            ms.forEach { keys.add(it.key) }
            val t = PayThread(n, keys, ms.first().key, ms.last().text.lineSequence().first(), false, ms.last().at)
            rows.add(FeedRow.Thread(t, n in open))
        }
        val next = visible.getOrNull(i + 1)
        val end = next == null || next.mine != m.mine || day.format(Date(next.at * 1000L)) != d ||
            next.at - m.at > 5 * 60
        rows.add(FeedRow.Message(m, end))
    }
    return rows
}

/**
 * One chat bubble: the sender's side, the bubble shape of BubbleBackDraw, the text. A tap
 * calls [onClick]; a long press [onReply] when replying is offered.
 */
@Composable
fun Bubble(msg: Content.Msg, onClick: () -> Unit, onReply: (() -> Unit)?) {
    Box(Modifier.fillMaxWidth(), contentAlignment = if (msg.mine) Alignment.CenterEnd else Alignment.CenterStart) {
        Box(
            Modifier.widthIn(max = 320.dp)
                .drawWithCache(
                    BubbleBackDraw(if (msg.mine) Wall.mine else Wall.theirs, Night.hairline.value.toLong(), msg.mine),
                )
                .combinedClickable(onLongClick = onReply, onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            MessageBody(msg.text)
        }
    }
}

/** A message's text. */
@Composable
fun MessageBody(text: String) {
    Text(text, style = body)
}

/** A pay thread's line: «№n», its latest status, and the chevron that opens or folds it. */
@Composable
fun ThreadLine(thread: PayThread, open: Boolean, onToggle: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(bottom = 12.dp).clip(RoundedCornerShape(14.dp))
            .background(wall(Wall.chip)).clickable(onClick = onToggle)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("№${thread.n}", style = small.copy(color = if (thread.paid) Signal.ok else Night.text1))
        Text(
            thread.status, Modifier.weight(1f).padding(start = 10.dp),
            maxLines = 1, overflow = TextOverflow.Ellipsis, style = small,
        )
        Canvas(Modifier.size(20.dp)) { chevron(open, Night.text2) }
    }
}
