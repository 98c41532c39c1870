/*
 * Draws one row of a message feed inside a lazy list, choosing the layout from the FeedRow variant
 * found at the given index. The caller owns the shared MutableState values. Tapping the More row
 * raises limit by FEED_PAGE. Thread rows hand openThreads to toggleThreadSelection. Replying to
 * someone else's message sets replyTo and clears error. A message row shows a Bubble, then either
 * a time stamp when the row ends a series or a small gap before the next bubble.
 */
package app.zalretia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zalretia.net.Content
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Holds the caller's rows and states. Each call draws a single row, so every recomposition reads
 * whatever is currently in items and the states.
 */
class MessageListItem(
    private val items: List<FeedRow>,
    private val limit: MutableState<Int>,
    private val openThreads: MutableState<Set<Long>>,
    private val onEvent: (Long, String, String?) -> Unit,
    private val haptic: HapticFeedback,
    private val fmt: SimpleDateFormat,
    private val replyTo: MutableState<Content.Msg?>,
    private val error: MutableState<String?>,
) {

    /**
     * Declared as an operator so an instance can be called like a function from a lazy item block;
     * index must lie in 0 until items.size.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Reading from a List throws IndexOutOfBoundsException when index is out of range.
        val item = items[index]
        // The More row's click handler is remembered with no keys. It keeps the limit it
        // captured on first composition.
        when (item) {
            is FeedRow.More -> Text(
                text = Content.t("msg.earlier", "Показать раньше"),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp)
                    .clip(shape = RoundedCornerShape(12.dp))
                    .clickable(
                        onClick = remember { { limit.value += FEED_PAGE } },
                    )
                    .padding(vertical = 10.dp),
                style = link.copy(
                    color = Night.text2,
                    fontSize = 17.sp,
                ),
                textAlign = TextAlign.Center,
            )

            is FeedRow.Day -> Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        top = 6.dp,
                        bottom = 12.dp,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The day label sits in a pill-shaped chip centred across the full row width.
                Text(
                    text = item.label,
                    modifier = Modifier
                        .background(
                            color = Color(Wall.chip.toULong()),
                            shape = CircleShape,
                        )
                        .padding(
                            horizontal = 12.dp,
                            vertical = 4.dp,
                        ),
                    style = small.copy(
                        color = Night.text2,
                        fontSize = 14.sp,
                        lineHeight = 18.sp,
                        fontWeight = FontWeight.W500,
                    ),
                )
            }

            is FeedRow.Thread -> {
                // Keying remember on the row gives a fresh toggle lambda whenever a different
                // FeedRow.Thread value arrives here, such as one whose open flag has changed.
                ThreadLine(
                    thread = item.thread,
                    open = item.open,
                    onToggle = remember(
                        item,
                    ) { { toggleThreadSelection(openThreads, item) } },
                )
            }

            is FeedRow.Message -> {
                // The Column stacks the bubble over either the time stamp or the spacer, both
                // aligned from the start edge.
                val msg = item.msg
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // onReply is null for my own messages, so Bubble gets no reply action for
                    // them. For other messages the action gives haptic feedback, sets replyTo and
                    // clears error.
                    Bubble(
                        msg = msg,
                        onClick = remember(
                            msg,
                            onEvent,
                        ) { { markMessageRead(onEvent, msg) } },
                        onReply = if (msg.mine) null else remember(haptic, msg) {
                            ReplyToMessageAction(
                                haptic = haptic,
                                msg = msg,
                                replyTo = replyTo,
                                error = error,
                            )
                        },
                    )
                    // Only the last message of a series gets a time stamp. It is right-aligned for
                    // my messages and left-aligned for others, matching the side of the bubble.
                    if (item.lastInSeries) {
                        // msg.at is in seconds and Date wants milliseconds, so at = 90 becomes
                        // 90_000 ms. The Long literal keeps the product in Long.
                        Text(
                            text = fmt.format(Date(msg.at * 1000L)),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(
                                    start = 4.dp,
                                    top = 4.dp,
                                    end = 4.dp,
                                    bottom = 14.dp,
                                ),
                            textAlign = if (msg.mine) TextAlign.End else TextAlign.Start,
                            style = small.copy(
                                color = Color(Wall.time.toULong()),
                                fontSize = 14.sp,
                                lineHeight = 18.sp,
                            ),
                        )
                    } else {
                        // Between bubbles of one series the gap is 6 dp, against the 14 dp bottom
                        // padding under a time stamp.
                        Spacer(Modifier.height(6.dp))
                    }
                }
            }
        }
    }
}
