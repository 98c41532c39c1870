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
 * Renders one feed row by position. The same instance is invoked for every index of items.
 */
class MessageListItem(
    private val items: List<FeedRow>,
    private val limitDelegate: MutableState<Int>,
    private val expandedDelegate: MutableState<Set<Long>>,
    private val send: (Long, String, String?) -> Unit,
    private val haptic: HapticFeedback,
    private val fmt: SimpleDateFormat,
    private val replyTo: MutableState<Content.Msg?>,
    private val error: MutableState<String?>,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must be within items; out of range throws.
        val item = items[index]
        // The More row's click handler is remembered with no keys. It keeps the limitDelegate it
        // captured on first composition.
        when (item) {
            is FeedRow.More -> Text(
                text = Content.t("msg.earlier", "Показать раньше"),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp)
                    .clip(shape = RoundedCornerShape(12.dp))
                    .clickable(
                        onClick = remember { { limitDelegate.value += FEED_PAGE } },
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
                // The toggle is remembered with item as the key, so a changed row value gets a new
                // callback instead of one holding the old row.
                val key = item.t
                val isOpen = item.open
                ThreadLine(
                    thread = key,
                    open = isOpen,
                    onToggle = remember(
                        item,
                    ) { { toggleThreadSelection(expandedDelegate, item) } },
                )
            }

            is FeedRow.Message -> {
                val key = item.m
                val isLastInSeries = item.lastInSeries
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // onClick is rebuilt only when the message or send changes. Messages that are
                    // mine get a null onReply, so replying is offered only for other people's
                    // messages.
                    Bubble(
                        msg = key,
                        onClick = remember(
                            key,
                            send,
                        ) { { markMessageRead(send, key) } },
                        onReply = if (key.mine) null else remember(haptic, key) {
                            ReplyToMessageAction(
                                haptic = haptic,
                                msg = key,
                                replyTo = replyTo,
                                error = error,
                            )
                        },
                    )
                    // The timestamp goes only under the last bubble of a series. Other bubbles get
                    // a 6dp gap that keeps the series visually grouped.
                    if (isLastInSeries) {
                        // at is multiplied into the milliseconds that Date expects, e.g. 90
                        // becomes 90_000. The Long factor keeps the product from overflowing Int.
                        // The time is aligned to the bubble's side: end for mine, start otherwise.
                        val s = fmt.format(Date(item.m.at * 1000L))
                        Text(
                            text = s,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(
                                    start = 4.dp,
                                    top = 4.dp,
                                    end = 4.dp,
                                    bottom = 14.dp,
                                ),
                            textAlign = if (key.mine) TextAlign.End else TextAlign.Start,
                            style = small.copy(
                                color = Color(Wall.time.toULong()),
                                fontSize = 14.sp,
                                lineHeight = 18.sp,
                            ),
                        )
                    } else {
                        Spacer(Modifier.height(6.dp))
                    }
                }
            }
        }
    }
}
