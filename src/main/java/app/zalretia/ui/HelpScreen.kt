/*
 * The Help screen: the topics of the content document, one opened at a time under its title.
 */
package app.zalretia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.zalretia.net.Content

/**
 * The help topics [items] under [title]: a tap on a topic's title opens its body (and closes the
 * one open before); a single topic comes open. With no topics, the «help.empty» line.
 */
@Composable
fun HelpScreen(items: List<Content.Help>, title: String, onBack: () -> Unit) {
    val open = remember(items) { mutableStateOf(items.singleOrNull()) }
    Column(Modifier.fillMaxSize().background(Night.bgBase).statusBarsPadding().navigationBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "←", style = h2,
                modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onBack).padding(12.dp),
            )
            Text(title, style = h2, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Column(Modifier.padding(horizontal = 20.dp)) {
            if (items.isEmpty()) Text(Content.t("help.empty", "Здесь появятся ответы на частые вопросы."), style = small)
            LazyColumn {
                items(items.size) { i ->
                    HelpItem(i, items, open)
                    if (open.value == items[i]) Text(items[i].body, style = body)
                }
            }
        }
    }
}
