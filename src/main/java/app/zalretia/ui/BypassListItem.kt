package app.zalretia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.ImageBitmap

import app.zalretia.net.BypassApps

import java.util.HashMap

@Composable
private fun LazyItemScope.BypassListItem(
    i: Int,
    items: List<BypassApps.Installed>,
    icons: HashMap<String, ImageBitmap>,
    selected: MutableState<BypassApps.Installed?>,
    result: MutableState<String?>
) {
    val app = items[i]
    // i must index into items. The click object is reused across recompositions until the row's
    // app changes; selected and result are not keys.
    val click = remember(app) { BypassAppPick(app, selected, result) }
    AppRow(app, icons, click)
}
