/*
 * Lays out, inside a column, one row for each app the user has asked about: its icon, a coloured
 * status dot, a status label and an optional hint. Each item's state string picks the label
 * template, the hint and the dot colour, with Content.t supplying the text and a built-in Russian
 * fallback. The label's "%s" is replaced by the app's name, so "Добавлено: %s" for an app named
 * "Maps" reads "Добавлено: Maps". Rows whose state is answered or rejected call the shared
 * onClick, and the other rows ignore taps.
 */
package app.zalretia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.zalretia.net.BypassApps
import app.zalretia.net.Content

import java.util.HashMap

// ── "what happened to the apps you sent" list ─

@Composable
fun ColumnScope.BypassItems(
    items: List<BypassApps.Mine>,
    onClick: () -> Unit,
    hideHint: Boolean,
    icons: HashMap<String, ImageBitmap>
) {
    // A divider goes only before rows after the first, so three items get two dividers and an
    // empty list draws nothing. Any state other than the three named ones, including one this code
    // does not know, is shown as still under review.
    items.forEachIndexed { i, mine ->
        // divider
        if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(Hair6))
        // label text, little hint, and colour per state
        val (label, hint, color) = when (mine.state) {
            "added" -> Triple(
                Content.t("bypass.mine_added", "Добавлено: %s"),
                if (hideHint) null else Content.t("bypass.mine_added_hint", "Теперь работает напрямую"),
                Signal.ok
            )
            "rejected" -> Triple(
                Content.t("bypass.mine_rejected", "Не добавлено: %s"),
                Content.t(
                    "bypass.mine_rejected_hint",
                    "Это приложение работает с Мюоном или его нельзя вынести — " +
                        "напишите в «Сообщения», если не открывается"
                ),
                Signal.off
            )
            "answered" -> Triple(
                Content.t("bypass.mine_answered", "Ответили: %s"),
                Content.t("bypass.mine_answered_hint", "Ответ в «Сообщениях»"),
                Night.trail
            )
            else -> Triple(   // any other state is still under review
                Content.t("bypass.mine_open", "На рассмотрении: %s"),
                if (hideHint) null else Content.t("bypass.mine_open_hint", "Проверим и добавим в «Работают напрямую»"),
                Signal.attention
            )
        }
        // onClick takes no arguments, so every tappable row fires the same callback and the caller
        // cannot learn from it which item was tapped. Clip comes before clickable so the press
        // ripple follows the rounded corners, and the padding comes after them, which keeps it
        // inside the tappable area. A missing package is passed to AppIcon as "?".
        val tappable = mine.state == "answered" || mine.state == "rejected"
        // row (fill max width, at least 64 dp, 10 dp vertical padding);
        // clickable only when the state is answered or rejected
        Row(
            modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 64.dp)
                        .then(
                            if (tappable) Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .clickable(onClick = onClick)
                            else Modifier
                        )
                        .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
                    ) {
            // 40 dp app icon
            AppIcon(mine.pkg ?: "?", icons, 40)
            // weighted row: status dot + text column, 14 dp from the icon
            Row(
                modifier = Modifier
                            .weight(1f)
                            .padding(start = 14.dp),
                verticalAlignment = Alignment.Top
                        ) {
                // 8 dp status dot, 11 dp from the top
                Box(
                    modifier = Modifier
                                .padding(top = 11.dp)
                                .size(8.dp)
                                .clip(RoundedCornerShape(4.dp))
                                .background(color)
                            )
                // text column, 10 dp from the dot
                Column(modifier = Modifier.padding(start = 10.dp)) {
                    // label with the app name filled in
                    Text(
                        text = label.replace("%s", mine.name),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 3,
                        style = body
                            )
                    // hideHint removes the hint only for the added and under-review states;
                    // rejected and answered rows always keep theirs. With hideHint true and state
                    // "added", only the label line is drawn.
                    if (hint != null) {
                        Text(
                            text = hint,
                            style = small,
                            modifier = Modifier.padding(top = 2.dp)
                        )
                    }
                }
            }
        }
    }
}
