/*
 * The Help screen: the topics of the content document, one opened at a time under its title.
 */
package app.zalretia.ui

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.zalretia.net.Content

/**
 * The help topics [items] under [title]: a tap on a topic's title opens its body (and closes the
 * one open before); a single topic comes open. With no topics, the «help.empty» line.
 */
@Composable
fun HelpScreen(items: List<Content.Help>, title: String, onBack: () -> Unit) {
    val open = remember(items) { mutableStateOf(items.singleOrNull()) }
    Screen(title, onBack) {
        if (items.isEmpty()) Text(Content.t("help.empty", "Здесь появятся ответы на частые вопросы."), style = small)
        LazyColumn(Modifier.weight(1f)) {
            items(items.size) { i ->
                HelpItem(i, items, open)
                if (open.value == items[i]) Text(items[i].body, style = body)
            }
        }
    }
}
