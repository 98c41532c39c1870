/*
 * Draws the body of a subscription card inside a column from one Account$Summary. It lays out a
 * flow row with the title and a text line built from the title, seat count and paid-until date. An
 * optional notice about payment details follows, then a button that either renews or opens the
 * pending request. Texts come from Content.t with Russian fallbacks, and dates are formatted with
 * the supplied SimpleDateFormat.
 */
package app.zalretia.ui

import androidx.compose.foundation.layout.`Arrangement$$ExternalSyntheticLambda0`
import androidx.compose.foundation.layout.`Arrangement$SpacedAligned`
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.`Modifier$Companion`
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpKt
import app.zalretia.net.`Account$Summary`
import app.zalretia.net.Content
import java.text.SimpleDateFormat
import java.util.Date

class SubscriptionRowLambda(
    val summary: `Account$Summary`,
    val dateFormat: SimpleDateFormat,
    val showDetails: Boolean,
    val onOpen: () -> Unit,
    val caption: String,
    val captionValue: Long
) : Function3<ColumnScopeInstance, GapComposer, Int, Unit> {

    override operator fun invoke(scope: ColumnScopeInstance, composer: GapComposer, changed: Int) {
        // The body runs only when composer.shouldExecute allows it. Otherwise the group is
        // skipped.
        if (composer.shouldExecute(changed and 1, changed and 17 != 16)) {
            val companion = `Modifier$Companion`.`$$INSTANCE`
            // The row spreads its items with SpaceBetween and keeps them 8 apart. Its content is
            // SubscriptionTitleLambda, remembered under a fixed key so its identity holds across
            // recompositions.
            SizeKt.FlowRow(
                SizeKt.fillMaxWidth(companion, 1.0f),
                SizeKt.SpaceBetween,
                `Arrangement$SpacedAligned`(8.0f, `Arrangement$$ExternalSyntheticLambda0`(0)),
                null,
                0,
                0,
                Expect_jvmKt.rememberComposableLambda(
                    55465984,
                    SubscriptionTitleLambda(summary, caption, captionValue),
                    composer
                ),
                composer,
                1573302
            )
            val untilSuffix =
                if (summary.status == "expired") {
                    ""
                } else {
                    val word = Content.t("sub.until", "до")
                    // paidUntil is read as seconds and scaled to milliseconds for Date. For
                    // example, 90 becomes Date(90000).
                    val date = Date(summary.paidUntil * 1000L)
                    val remaining =
                        (word + " " + dateFormat.format(date)).replace(' ', '\u00A0')
                    " · $remaining"
                }
            val seats = summary.seats
            // Only 2 to 4 seats take "места" and every other count above 1 takes "мест". So 3
            // gives " · 3 места" and 12 gives " · 12 мест". One seat or fewer adds nothing.
            val seatsSuffix = if (seats > 1) {
                " · " + seats + " " + (if (2 <= seats && seats < 5) "места" else "мест")
            } else {
                ""
            }
            val small = WindowsKt.small
            val style = TextStyle.`copy_p1EtxEg$default`(
                small, 0L, DpKt.getSp(17), null, null, 0L, DpKt.getSp(24), null, 16646141
            )
            TextKt.Text_Nvy7gAk(
                summary.title + seatsSuffix + untilSuffix,
                SizeKt.`padding_qDBjuR0$default`(companion, 0.0f, 10.0f, 0.0f, 14.0f, 5), 0L, 0L, 0L,
                null, 0L, 0, false, 0, 0, style, composer, 48, 0, 131068
            )
            val payRequest = summary.payRequest
            // The notice needs all three conditions: a pending request, showDetails set, and
            // saidSent still false.
            if (payRequest != null && showDetails && !payRequest.saidSent) {
                composer.startReplaceGroup(1794637638)
                // The request id fills the %d in the template, for example "…по заявке №7".
                val message = String.format(
                    Content.t("sub.details_came", "Пришли реквизиты по заявке №%d"),
                    payRequest.id
                )
                val detailsStyle = TextStyle.`copy_p1EtxEg$default`(
                    small, Signal.attention, DpKt.getSp(17), FontWeight.W600, null,
                    0L, DpKt.getSp(24), null, 16646136
                )
                TextKt.Text_Nvy7gAk(
                    message, SizeKt.`padding_qDBjuR0$default`(companion, 0.0f, 0.0f, 0.0f, 12.0f, 7), 0L, 0L,
                    0L, null, 0L, 0, false, 0, 0, detailsStyle, composer, 48, 0, 131068
                )
                composer.end(false)
            } else {
                // An empty group with its own key keeps the slot layout the same shape whichever
                // branch ran.
                composer.startReplaceGroup(1794905757)
                composer.end(false)
            }
            val text =
                if (payRequest != null) {
                    Content.t("sub.open_request", "Открыть заявку")
                } else {
                    Content.t("sub.renew", "Продлить")
                }
            // Both labels run the same onOpen callback.
            WindowsKt.SecondaryButton(text, null, false, false, onOpen, composer, 0, 14)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
