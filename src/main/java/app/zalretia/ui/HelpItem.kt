/*
 * Draws one help topic as a full-width tappable title row in a lazy list; tapping it puts that
 * topic into the shared open state for the caller to show.
 */
package app.zalretia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.zalretia.net.Content

@Composable
fun androidx.compose.foundation.lazy.LazyItemScope.HelpItem(
    index: Int,
    items: List<Content.Help>,
    open: androidx.compose.runtime.MutableState<Content.Help?>,
) {
    // Index must be within items, or this throws.
    val topic = items[index]
    // Because clickable comes before padding, the 14 dp vertical padding is part of the tap area.
    Text(topic.title, style = body, modifier = Modifier.fillMaxWidth()
        .clickable { open.value = topic }
        .padding(vertical = 14.dp))
}
