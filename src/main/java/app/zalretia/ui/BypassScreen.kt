/*
 * Shows the device's installed apps with a search filter, lets the user pick one or type a name by
 * hand, and sends a request about it. A bottom sheet then confirms the request and shows the
 * answer that comes back. BypassScreen holds all the state (query, manual mode, selected app,
 * sending flag, answer) and passes it down. The sheet appears whenever selected is non-null, and
 * its callbacks write back into that state. One HashMap of icons, created by BypassScreen and
 * filled lazily by AppIcon, is shared by the rows, the sheet and the card of the user's own
 * requests, so a bitmap loaded once is reused everywhere.
 */
package app.zalretia.ui

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zalretia.net.BypassApps
import app.zalretia.net.BypassApps.Ask
import app.zalretia.net.BypassApps.Installed
import app.zalretia.net.Content
import app.zalretia.loadAppIcon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Иконка грузится поштучно, по запросу, и кладётся в общий кэш. */
@Composable
fun AppIcon(pkg: String, map: HashMap<String, ImageBitmap>, size: Int = 44) {
    val ctx = LocalContext.current
    // The state starts from the cached bitmap, or null, and restarts when pkg changes, so an icon
    // already in the map draws on the first frame without the placeholder.
    val bmp by produceState(map[pkg], pkg) {
        // Loading runs on the IO dispatcher even when the map already holds the icon. A null
        // result leaves the map untouched, so an earlier cached bitmap survives a failed load.
        withContext(Dispatchers.IO) { loadAppIcon(ctx, pkg) as ImageBitmap? }?.let { map[pkg] = it }
        // Reading back from the map means a failed load still ends on whatever the cache had, and
        // the placeholder stays only if that is null too.
        value = map[pkg]
    }
    // A local copy is needed for the null smart cast, because bmp is a delegated property.
    val b = bmp
    if (b != null) {
        // Keyed on the bitmap, so a new painter is made only when a different bitmap arrives, not
        // on every recomposition.
        val painter = remember(b) {
            BitmapPainter(b)
        }
        // The corner radius is size / 4 in integer division, so 44 gives 11dp and 52 gives 13dp.
        // The placeholder uses the same shape, so the outline does not change when the icon
        // arrives.
        Image(
            painter = painter,
            contentDescription = null,
            modifier = Modifier.size(size.dp).clip(RoundedCornerShape((size / 4).dp)),
            alignment = Alignment.Center,
            contentScale = ContentScale.Fit,
        )
    } else {
        // Плашка-заглушка, пока иконки нет.
        Box(
            Modifier.size(size.dp).clip(RoundedCornerShape((size / 4).dp))
                .background(Night.trail.copy(alpha = 0.12f)),
        )
    }
}

@Composable
fun AppRow(a: Installed, map: HashMap<String, ImageBitmap>, onClick: () -> Unit) {
    // Clip comes before clickable so the ripple keeps the rounded shape, and the padding comes
    // after it so the whole padded area takes taps.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 64.dp).clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick).padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(a.pkg, map)
        // weight(1f) gives the label all width left after the icon, so long names wrap to two
        // lines before the ellipsis.
        Text(
            a.label, style = body, maxLines = 2, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f).padding(start = 14.dp),
        )
    }
}

/**
 * Подтверждение и ответ: сначала спросить, потом показать, что пришло.
 */
@Composable
fun AskSheet(
    a: Installed,
    map: HashMap<String, ImageBitmap>,
    sending: Boolean,
    ask: Ask?,
    onSend: () -> Unit,
    onCancel: () -> Unit,
    onWriteUs: () -> Unit,
) {
    // Tapping the dimmed backdrop cancels, but only while nothing is being sent, so an in-flight
    // request cannot be dismissed this way.
    Box(
        Modifier.fillMaxSize().background(Color(0x99030610)).clickable(enabled = !sending, onClick = onCancel),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // navigationBarsPadding and imePadding keep the sheet's contents above the system bar and
        // the keyboard.
        Column(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                .background(Color(0xFF0C1526))
                .border(1.dp, Night.hairline, RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                // Нажатия по самому листу не закрывают его.
                .clickable(enabled = false, onClick = {})
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = 20.dp, vertical = 24.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Пакеты на «?» введены вручную, иконки у них нет.
                if (!a.pkg.startsWith("?")) {
                    AppIcon(a.pkg, map, 52)
                    Spacer(Modifier.size(14.dp))
                }
                Text(a.label, style = h2, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier= Modifier.weight(1f))
            }
            Spacer(Modifier.height(16.dp))

            // A null answer means the confirm stage: nothing has been sent for this selection yet,
            // because every new selection resets ask.
            if (ask == null) {
                // The label replaces %s in the format string, so "Maps" gives the question about
                // «Maps».
                val fmt = Content.t("bypass.confirm", "Попросить добавить «%s»?")
                Text(fmt.format(a.label), style = body)
                Text(
                    Content.t("bypass.confirm_hint", "Мы проверим и добавим для всех. Ответ придёт в «Сообщения»."),
                    style = small, modifier = Modifier.padding(top = 6.dp),
                )
                Spacer(Modifier.height(20.dp))
                // The label and enabled state both follow sending, so the button reads as in
                // progress and ignores taps until the coroutine clears the flag.
                PrimaryButton(
                    if (sending) Content.t("bypass.sending", "Отправляем…") else Content.t("bypass.send", "Отправить"),
                    enabled = !sending, onClick = onSend,
                )
                Text(
                    Content.t("bypass.cancel", "Отмена"),
                    style = link.copy(color = Night.text2),
                    modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 8.dp)
                        .clip(RoundedCornerShape(12.dp)).clickable(enabled = !sending, onClick = onCancel)
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                )
            } else {
                // Each answer becomes its text plus whether it counts as success. Used as an
                // expression, the when must cover every Ask case, so a new case will not compile
                // until it is handled here. Only Err carries its own text and is shown as a
                // failure.
                val (text, ok) = when (ask) {
                    Ask.Sent -> Content.t(
                        "bypass.sent",
                        "Отправили. Обычно отвечаем в течение нескольких часов.",
                    ) to true
                    Ask.InList -> Content.t(
                        "bypass.in_list",
                        "Уже в общем списке — выключите и включите Мюон. Просьбу мы тоже получили.",
                    ) to true
                    Ask.Waiting -> Content.t(
                        "bypass.waiting",
                        "Эта просьба уже у нас. Ответим в «Сообщениях».",
                    ) to true
                    is Ask.Err -> ask.text to false
                }
                Row(verticalAlignment = Alignment.Top) {
                    // A 10dp box clipped with a 5dp radius is a circle, coloured by the ok flag.
                    Box(
                        Modifier.padding(top = 10.dp).size(10.dp).clip(RoundedCornerShape(5.dp))
                            .background(if (ok) Signal.ok else Signal.attention),
                    )
                    Text(text, style = body, modifier = Modifier.padding(start = 12.dp))
                }
                Spacer(Modifier.height(20.dp))
                // The success path closes only through onCancel, so "done" also clears the query
                // and the manual name.
                if (ok) {
                    // The failure path reuses onSend with the same app. ask stays on the old Err
                    // until the new answer arrives, so the error view stays visible with its retry
                    // button disabled while the request is in flight.
                    PrimaryButton(
                        Content.t("bypass.done", "Готово"),
                        onClick = onCancel,
                    )
                } else {
                    // При ошибке можно повторить или написать нам.
                    PrimaryButton(
                        Content.t("bypass.retry", "Попробовать ещё раз"),
                        enabled = !sending, onClick = onSend,
                    )
                    // Unlike the other actions, this link stays active while sending.
                    Text(
                        Content.t("more.write_us", "Написать нам"),
                        style = link,
                        modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 8.dp)
                            .clip(RoundedCornerShape(12.dp)).clickable(onClick = onWriteUs)
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                    )
                }
            }
        }
    }
}

@Composable
fun BypassScreen(onBack: () -> Unit, onWriteUs: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    var query by remember { mutableStateOf("") }
    // True while the user types a name instead of picking from the list.
    var manual by remember { mutableStateOf(false) }
    var manualName by remember { mutableStateOf("") }
    // Non-null opens AskSheet for this app, and setting it back to null closes the sheet.
    var selected by remember { mutableStateOf<Installed?>(null) }
    var sending by remember { mutableStateOf(false) }
    // The latest answer for the selected app. It is null until a send returns.
    var ask by remember { mutableStateOf<Ask?>(null) }

    // The list stays null until loadInstalledApps returns. Null shows the loading text rather than
    // the "nothing found" text.
    val apps by produceState<List<Installed>?>(null) { value = loadInstalledApps(ctx) }
    // Remembered for the whole time the screen is shown, so icons survive recomposition and
    // scrolling.
    val icons = remember { HashMap<String, ImageBitmap>() }
    // The card of the user's own requests is drawn only when this list is non-empty.
    val mine by BypassApps.mine.collectAsState()
    // Keyed on Unit, so the call runs once when the screen enters composition and is not restarted
    // by recomposition.
    LaunchedEffect(Unit) { readAppsInBackground(ctx) }

    Box(Modifier.fillMaxSize()) {
        Screen(
            Content.t("bypass.title", "Работают напрямую"),
            {
                when {
                    // Unlike onCancel, this keeps the query and manual name, so the user returns
                    // to the same filtered list. Mid-send the sheet stays, as with the scrim.
                    selected != null -> if (!sending) { selected = null; ask = null }
                    manual -> manual = false
                    else -> onBack()
                }
            },
        ) { Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            if (mine.isNotEmpty()) MineCard(mine, icons, onWriteUs)
            Text(
                Content.t("bypass.lead", "Если приложение не открывается с Мюоном, выберите его — мы проверим и добавим."),
                style = body, modifier = Modifier.padding(bottom = 16.dp),
            )
            // A name typed by hand is asked for under the package "?", which the request leaves out.
            if (manual) {
                Field(manualName, { manualName = it }, Content.t("bypass.name_field", "Название приложения"))
                Spacer(Modifier.height(16.dp))
                // Enabled only when the name has a non-space character. The trimmed name becomes
                // the label, so "  Foo " is asked for as "Foo", and clearing ask opens the sheet
                // on its confirm stage.
                PrimaryButton(Content.t("bypass.next", "Дальше"), enabled = manualName.isNotBlank()) {
                    selected = Installed("?", manualName.trim()); ask = null
                }
                Text(
                    Content.t("bypass.back_to_list", "Выбрать из списка"), style = link,
                    modifier = Modifier.padding(top = 8.dp).clickable { manual = false }.padding(vertical = 10.dp),
                )
                // Returning here skips the search field, the list and the "type a name" link, so
                // manual mode shows only the name field, Next and the way back to the list.
                return@Column
            }
            Field(query, { query = it }, Content.t("bypass.search", "Поиск"))
            Spacer(Modifier.height(8.dp))
            // A local copy allows the null check on the delegated state.
            val list = apps
            if (list == null) {
                Text(Content.t("more.loading", "Загружаем…"), style = small, modifier = Modifier.padding(vertical = 12.dp))
            } else {
                // A blank query keeps every app. Otherwise the query matches the label or the
                // package name in any case, so "map" finds both a label "Maps" and a package
                // containing "map".
                val shown = list.filter {
                    query.isBlank() || it.label.contains(query, ignoreCase = true) ||
                        it.pkg.contains(query, ignoreCase = true)
                }
                // This runs only after loading has finished, so an empty result is never confused
                // with "still loading".
                if (shown.isEmpty()) Text(
                    Content.t("bypass.nothing", "Ничего не нашлось. Попробуйте написать название."),
                    style = small, modifier = Modifier.padding(vertical = 12.dp),
                )
                // Choosing an app clears any earlier answer, so the sheet opens on the confirm
                // stage for the new app.
                shown.forEach { a ->
                    AppRow(a, icons) { selected = a; ask = null }
                }
            }
            Text(
                Content.t("bypass.type_link", "Нет в списке? Напишите название"), style = link,
                modifier = Modifier.padding(top = 8.dp).clickable { manual = true }.padding(vertical = 10.dp),
            )
        } }

        // The sheet is drawn after Screen in the same Box, so it overlays the list. Its onCancel
        // is a full reset: it also clears the query, the manual mode and the typed name, unlike
        // the back action.
        selected?.let { a ->
            AskSheet(
                a = a, map = icons, sending = sending, ask = ask,
                onSend = {
                    scope.launch {
                        // The coroutine belongs to rememberCoroutineScope, so leaving the screen
                        // cancels a send still in progress.
                        sending = true
                        // ask is replaced only when sendRequest returns, so during a retry the
                        // previous answer stays on screen.
                        ask = sendRequest(a, ctx)
                        sending = false
                    }
                },
                onCancel = {
                    ask = null
                    selected = null
                    manual = false
                    manualName = ""
                    query = ""
                },
                onWriteUs = onWriteUs,
            )
        }
    }
}

/** Поле ввода с подсказкой, пока текст пуст. */
@Composable
fun Field(value: String, onValueChange: (String) -> Unit, hint: String) {
    // The hint sits under the text field in the same Box and shows only while the value is empty.
    // BasicTextField is drawn after it, so the field is on top and takes the taps.
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Night.glass)
            .border(1.dp, Night.hairline, RoundedCornerShape(16.dp))
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        if (value.isEmpty()) Text(hint, maxLines = 1, overflow = TextOverflow.Ellipsis, style = body.copy(color = Night.text3))
        // singleLine keeps Enter from adding line breaks, so the search query and the typed name
        // stay one line.
        BasicTextField(
            value, onValueChange, modifier = Modifier.fillMaxWidth(),
            singleLine = true, textStyle = body,
            cursorBrush = SolidColor(Night.trail),
        )
    }
}

/** Карточка со своими заявками. */
@Composable
fun MineCard(items: List<BypassApps.Mine>, map: HashMap<String, ImageBitmap>, onClick: () -> Unit) {
    // The title is drawn outside the card, above it. BypassScreen calls this only when the list is
    // non-empty.
    Text(Content.t("bypass.mine_title", "Ваши заявки"),
        modifier = Modifier.padding(bottom = 8.dp), style = small.copy(fontWeight = FontWeight.W600))
    MuonCard(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp)) {
        // Each request with its state; an answered or rejected one opens the messages.
        BypassItems(items, onClick, false, map)
    }
    Spacer(Modifier.height(8.dp))
}
