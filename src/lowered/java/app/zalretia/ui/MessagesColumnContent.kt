/*
 * Builds the body of a chat screen inside a Column: an empty-state prompt or a lazy list of
 * message bubbles, then an optional reply-quote strip, a waiting hint, an error line and the input
 * row with a send button. Every piece of state comes in as a MutableState holder, so this class
 * only reads and writes it during composition and in click handlers. A send runs onSend on the IO
 * dispatcher, and its callback moves back to Main to clear the sending flag, give haptic feedback,
 * call onSendDone and trim the draft. The class is passed around as a Function3 and forwards each
 * call to its composable lambda.
 */
package app.zalretia.ui

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.zalretia.net.Content

import java.text.SimpleDateFormat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * messages decides between the empty state and the list, and whether the waiting hint shows.
 * listItems is what the list renders and what group ends are measured against. The two lists are
 * taken separately and are not checked against each other.
 */
private class MessagesColumnContent(
    private val messages: List<Content.Msg>,
    private val listState: LazyListState,
    private val listItems: List<Content.Msg>,
    private val itemContent: (Content.Msg, Bitmap?, Boolean) -> Unit,
    private val haptic: HapticFeedback,
    private val dateFormat: SimpleDateFormat,
    private val selectedId: MutableState<Long?>,
    private val pendingScroll: MutableState<Long?>,
    private val replyTo: MutableState<Content.Msg?>,
    private val errorState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val onSend: (String, Long?, (Long, String) -> Unit) -> Unit,
    private val onSendDone: (String, Long?) -> Unit,
    private val inputState: MutableState<String>,
    private val sending: MutableState<Boolean>,
) : Function3<ColumnScope, Composer, Int, Unit> {

    /**
     * Held in a field, so the same lambda instance is forwarded on every invoke. The order of the
     * children below is their top-to-bottom order on screen.
     */
    private val content: @Composable ColumnScope.() -> Unit = {
        if (messages.isEmpty()) {
            // weight(1f) gives the empty state the space left after the quote strip, hint, error
            // and input row, which keeps the input row at the bottom.
            Column(
                Modifier.weight(1f).fillMaxWidth(),
                Arrangement.Center,
                Alignment.CenterHorizontally
            ) {
                IconDisc(Night.trail, 64.dp, Lucide.Brand)
                Text(
                    text = Content.t("messages.empty_title2", "Напишите нам"),
                    modifier = Modifier.padding(top = 16.dp),
                    style = h2
                )
                Text(
                    text = Content.t("messages.empty3", "Ответим здесь же, обычно в течение нескольких часов."),
                    modifier = Modifier.padding(top = 6.dp),
                    style = small.copy(fontSize = 17.sp)
                )
            }
        } else {
            // Uses the caller's listState, so the scroll position lives outside this class and
            // survives recomposition. It takes weight(1f) just like the empty state.
            LazyColumn(state = listState, modifier = Modifier.weight(1f)) {
                // Items are keyed by message id, and Compose rejects duplicate keys, so ids in
                // listItems must be unique. Example of the time rule: createdAt 0 followed by
                // 300_001 ends the group, while 0 followed by 300_000 does not. The last item
                // always ends its group because nextItem is null.
                itemsIndexed(listItems, key = { _, item -> item.id }) { index, msg ->
                    val nextItem = listItems.getOrNull(index + 1)
                    // A bubble closes its group when the sender changes, five minutes pass or the next one has a preview
                    val endGroup =
                        nextItem == null || nextItem.mine != msg.mine || (nextItem.createdAt - msg.createdAt > 5 * 60_000 || !Links.previewUrl(
                            stripBlocks(nextItem.text).trim()
                        ).isNullOrEmpty() || !nextItem.attachment?.previewBytes.isNullOrEmpty())
                    // The whole list, the index and the selection, pending-scroll, reply and error
                    // holders are all passed in. Because they are mutable holders, they can be
                    // written from inside a bubble.
                    MessageBubble(
                        msg,
                        this,
                        index,
                        listItems,
                        itemContent,
                        haptic,
                        dateFormat,
                        selectedId,
                        pendingScroll,
                        msg.mine,
                        endGroup,
                        replyTo,
                        errorState
                    )
                }
            }
        }
        val quoted = replyTo.value
        if (quoted != null) {
            // Shown only while replyTo holds a message. clip comes before background, so the fill
            // takes the rounded corners.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Wall.theirs, RectangleShape)
                    .padding(start = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .width(3.dp)
                        .height(28.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(Night.trail, RectangleShape)
                )
                // The quote is cut to 60 characters and newlines become spaces so it fits on one
                // line. An ellipsis is added only when the original was longer. For example, a
                // 75-character text shows its first 60 characters plus "…", while a text of
                // exactly 60 shows in full.
                val text = Content.t("messages.replying", "Ответ на:") + " " + quoted.text.take(60)
                    .replace('\n', ' ') + if (quoted.text.length > 60) "…" else ""
                Text(
                    text,
                    Modifier.weight(1f).padding(start = 10.dp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = small
                )
                Box(
                    Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .clickable {
                            // Clearing replyTo removes this strip and switches the input
                            // placeholder back to the plain write hint key.
                            replyTo.value = null
                        }
                        .semantics {
                        },
                    Alignment.Center,
                ) {
                    Glyph(
                        Night.text2,
                        Modifier.size(20.dp),
                        Lucide.X,
                    )
                }
            }
        }
        val last = if (errorState.value == null) {
            // With no error pending, the hint depends on the newest entry in messages and appears
            // only when that message is the user's own. While an error is set, the hint is hidden.
            messages.lastOrNull()
        } else {
            null
        }
        if (last != null && last.mine) {
            Text(
                text = Content.t("messages.wait_hint", "Обычно отвечаем в течение нескольких часов, иногда до 10. Повторять сообщение не нужно."),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    .background(Wall.chip, RoundedCornerShape(14.dp))
                    .padding(
                        horizontal = 14.dp, vertical = 8.dp,
                    ),
                textAlign = TextAlign.Center,
                style = small.copy(color = Night.text2, fontSize = 14.sp, lineHeight = 19.sp)
            )
        }
        val err = errorState.value
        if (err != null) {
            // Shown below the hint. It disappears when any edit in the field or a new send sets
            // errorState to null.
            Text(
                text = err,
                modifier = Modifier.padding(top = 6.dp),
                style = small.copy(color = Signal.danger)
            )
        }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp, bottom = 12.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = 56.dp)
                    .clip(RoundedCornerShape(28.dp))
                    .background(Wall.theirs, RectangleShape)
                    .border(1.dp, Night.hairline, RoundedCornerShape(28.dp))
                    .padding(
                        horizontal = 20.dp, vertical = 14.dp,
                    ),
                Alignment.CenterStart,
            ) {
                // The placeholder is a separate Text stacked under the field in the same Box and
                // is drawn only while the draft is empty. Both its key and its fallback depend on
                // whether a reply is being composed.
                if (inputState.value.isEmpty()) {
                    Text(
                        text = Content.t(if (replyTo.value != null) "messages.reply_hint" else "messages.write_hint", if (replyTo.value != null) "Ваш ответ…" else "Написать нам…"),
                        maxLines = 1,
                        style = body.copy(color = Night.text3)
                    )
                }
                // Each edit also clears errorState, so a stale error vanishes as soon as the user
                // types. The field shows at most five lines.
                BasicTextField(
                    value = inputState.value,
                    onValueChange = {
                        inputState.value = it
                        errorState.value = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = body,
                    maxLines = 5,
                    cursorBrush = SolidColor(Night.trail),
                )
            }
            Spacer(Modifier.size(10.dp))
            // A draft of only whitespace, or a send still in progress, disables the button and
            // switches its fill to Wall.sendOff.
            val canSend = !inputState.value.isBlank() && !sending.value
            Box(
                Modifier
                    .size(56.dp)
                    .clip(CircleShape)
                    .background(if (canSend) Night.trail else Wall.sendOff, RectangleShape)
                    .clickable(canSend) {
                        // The draft and the reply target are read before replyTo is cleared, so
                        // the parent id still reaches onSend. The draft itself is not cleared
                        // here.
                        val text = inputState.value
                        val parent = replyTo.value
                        replyTo.value = null
                        // sending stays true until onSend's callback runs, and canSend turns false
                        // right away, so a second tap cannot resend the same draft.
                        sending.value = true
                        errorState.value = null
                        // onSend is started on the IO dispatcher. Its callback receives the new id
                        // and the cleaned text and wraps its work in a launch on Main, so state
                        // writes and haptics happen on the main thread wherever the callback is
                        // invoked from.
                        scope.launch(Dispatchers.IO) {
                            onSend(text, parent?.id) { id, clean ->
                                scope.launch(Dispatchers.Main) {
                                    // Resets the flag that canSend checks, which re-enables the
                                    // button as long as the field is not blank.
                                    sending.value = false
                                    haptic.performHapticFeedback(HapticFeedbackType.Confirm)
                                    // If the returned clean text is empty, the typed text is
                                    // passed on instead. The sent text leaves the field only here,
                                    // so the draft stays visible until the callback arrives, and
                                    // what was typed meanwhile stays.
                                    onSendDone(clean.ifEmpty { text }, id)
                                    // Example: sending "hi" while the field now reads "hi there"
                                    // leaves " there". If the start of the draft was edited
                                    // meanwhile, removePrefix finds no match and the whole field
                                    // is kept.
                                    inputState.value = inputState.value.removePrefix(text)
                                }
                            }
                        }
                    }
                    .semantics {
                    },
                Alignment.Center,
            ) {
                Glyph(
                    Night.bgBase,
                    Modifier.size(26.dp),
                    Lucide.Send,
                )
            }
        }
    }

    // A composable ColumnScope lambda compiles to a Function3 taking the composer and the change flags
    @Suppress("UNCHECKED_CAST")
    override fun invoke(columnScope: ColumnScope, composer: Composer, changed: Int) {
        (content as (ColumnScope, Composer, Int) -> Unit).invoke(columnScope, composer, changed)
    }
}
