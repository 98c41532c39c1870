/*
 * Draws one piece of a payment window chosen by kind: either a tappable text link, or a
 * single-line input with a label above and a hint below. Both paths use the one
 * MutableState<String> the caller passes in. A link overwrites it with a fixed tag string, while
 * the input keeps the typed text in it, so the caller decides by kind what that state holds.
 */
package app.zalretia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp

import app.zalretia.net.Content

/**
 * A click or keystroke writes state, which recomposes whatever reads it; kind is a val, so one
 * instance always renders the same branch.
 */
class PayWindowContent(private val state: MutableState<String>, private val kind: Int) {
    // kind 0..3 render a cancel/keep link, any other value renders the sender name field
    @Composable fun Render() = when (kind) {
        // Kinds 0 and 1 look up the same key and differ only in the tag written on click,
        // g47_confirm versus g42_form.
        0 -> Text(Content.t("pay.cancel", "\u041e\u0442\u043c\u0435\u043d\u0430"),
            modifier = Modifier.clickable { state.value = "g47_confirm" }.padding(12.dp),
            style = link.copy(color = Night.text2))
        1 -> Text(Content.t("pay.cancel", "\u041e\u0442\u043c\u0435\u043d\u0430"),
            modifier = Modifier.clickable { state.value = "g42_form" }.padding(12.dp),
            style = link.copy(color = Night.text2))
        // Kind 2 writes g44_sent_timer; kind 3 writes g44_form_note and looks up its own key,
        // pay.sent_cancel.
        2 -> Text(Content.t("pay.keep", "\u041d\u0435 \u043e\u0442\u043c\u0435\u043d\u044f\u0442\u044c"),
            modifier = Modifier.clickable { state.value = "g44_sent_timer" }.padding(12.dp),
            style = link.copy(color = Night.text2))
        3 -> Text(Content.t("pay.sent_cancel", "\u041e\u0442\u043c\u0435\u043d\u0430"),
            modifier = Modifier.clickable { state.value = "g44_form_note" }.padding(12.dp),
            style = link.copy(color = Night.text2))
        else -> Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(Content.t("pay.sender_label", "\u0418\u043c\u044f \u043e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u0435\u043b\u044f, \u043a\u0430\u043a \u0432 \u0431\u0430\u043d\u043a\u0435 (\u043d\u0430\u043f\u0440\u0438\u043c\u0435\u0440, \u0418\u0432\u0430\u043d \u0418.)"), style = small)
            // Every keystroke replaces state.value whole, so the field always shows exactly what
            // state holds.
            BasicTextField(value = state.value, onValueChange = { state.value = it }, singleLine = true,
                textStyle = body, cursorBrush = SolidColor(Night.trail),
                modifier = Modifier.padding(top = 10.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp))
                    .background(Night.glass)
                    .border(1.dp, Night.hairline, RoundedCornerShape(12.dp)).padding(12.dp))
            // No check is made on the entered text here, so an empty string stays in state as it
            // is.
            Text(Content.t("pay.sender_optional", "\u041d\u0435\u043e\u0431\u044f\u0437\u0430\u0442\u0435\u043b\u044c\u043d\u043e \u2014 \u043c\u043e\u0436\u043d\u043e \u043e\u0441\u0442\u0430\u0432\u0438\u0442\u044c \u043f\u0443\u0441\u0442\u044b\u043c."),
                modifier = Modifier.padding(top = 6.dp), style = small)
        }
    }
}
