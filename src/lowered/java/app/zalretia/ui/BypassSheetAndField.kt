/*
 * Draws one clickable row per installed app: its icon from the shared cache, its label, and a
 * highlighted fill and stronger border when the row is checked.
 */
package app.zalretia.ui

import android.graphics.drawable.Drawable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.zalretia.net.BypassApps

@Composable
internal fun BypassAppRow(
    app: BypassApps.Installed,
    icons: HashMap<String, Drawable?>,
    checked: Boolean,
    onClick: () -> Unit,
) {
    // The outer padding comes before the clip, so the vertical gap falls outside the rounded
    // background. The clickable comes before the inner padding, so taps anywhere in the rounded
    // area, padding included, call onClick.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 5.dp).clip(RoundedCornerShape(12.dp))
            .background(if (checked) Night.active else Color.Transparent)
            .border(1.dp, if (checked) Night.strokeStrong else Night.stroke, RoundedCornerShape(12.dp)).clickable(onClick = onClick)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(app.packageName, icons, 40)
        Spacer(Modifier.width(12.dp))
        // The weight gives the label all the width left after the icon and the spacer.
        Text(app.label, style = body, modifier = Modifier.weight(1f))
    }
}
