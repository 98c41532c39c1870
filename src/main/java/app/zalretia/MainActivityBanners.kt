/*
 * Chooses and draws at most one banner for the main screen, reading its state holders on each
 * recomposition and taking the first case that applies. Session dismissals are kept in the shared
 * `dismissed` set of ids. Server banners are also remembered in the "content" preferences. The
 * bypass note is dismissed through `BypassApps.dismissNote` instead. Each banner's open callback
 * sets `expanded`. Only the server banner also drives `openSheet`.
 */
package app.zalretia

import android.content.Context.MODE_PRIVATE
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.zalretia.net.Account
import app.zalretia.net.BypassApps
import app.zalretia.net.Content
import app.zalretia.ui.BannerBar
import app.zalretia.ui.daysWord
import app.zalretia.ui.payDetails

/**
 * Shows at most one banner, by priority: server content, pay details,
 * bypass note, then the subscription warning.
 */
internal class MainActivityBanners(
    private val activity: MainActivity,
    private val bannerState: State<Content.Banner?>,
    private val dismissed: MutableState<Set<String>>,
    private val openSheet: MutableState<Boolean>,
    private val expanded: MutableState<Boolean>,
    private val summaryState: State<Account.Summary?>,
    private val payDetailsState: State<List<Content.Msg>>,
    private val noteState: State<BypassApps.Note?>,
) {
    /**
     * As a composable operator, the instance is called like a function, and changes to any state
     * it reads cause it to recompose.
     */
    @Composable
    operator fun invoke(modifier: Modifier) {
        // Epoch seconds, the unit compared against `content.until`. A banner whose `until` is now
        // or earlier is skipped.
        val now = System.currentTimeMillis() / 1000
        val content = bannerState.value
        // Both dismissal checks are needed. The in-memory set hides the banner at once through
        // recomposition, while the preference flag keeps it hidden after a restart.
        if (content != null && content.until > now && content.id !in dismissed.value &&
            !activity.getSharedPreferences("content", MODE_PRIVATE)
                .getBoolean("dismissed:" + content.id, false)
        ) {
            // Opening or closing this banner sets the sheet and expanded flags together to the
            // same value.
            BannerBar(
                content,
                remember { { open: Boolean -> openSheet.value = open; expanded.value = open } },
                remember(activity, content) {
                    {
                        // `apply` writes the flag asynchronously. Adding the id to `dismissed` is
                        // what removes the banner from screen.
                        activity.getSharedPreferences("content", MODE_PRIVATE).edit()
                            .putBoolean("dismissed:" + content.id, true).apply()
                        dismissed.value = dismissed.value + content.id
                    }
                },
                modifier
            )
            // Returning here stops the banners below from also being drawn.
            return
        }
        val summary = summaryState.value
        val pay = summary?.payRequest
        when {
            // The id includes the request number, so dismissing request 42 ("pay-details-42") does
            // not hide a later request. This dismissal lives only in memory, so the banner returns
            // after a restart.
            pay != null && !pay.saidSent &&
                "pay-details-${pay.id}" !in dismissed.value && payDetails(pay, payDetailsState.value) != null -> {
                BannerBar(
                    Content.Banner(
                        "pay-details-${pay.id}",
                        Content.t("pay.banner", "Пришли реквизиты по заявке №%d")
                            .format(pay.id),
                        false,
                        Long.MAX_VALUE,
                        Content.t("pay.banner_open", "Открыть"),
                        "renew",
                    ),
                    remember { { open: Boolean -> expanded.value = open } },
                    remember(pay) { { dismissed.value = dismissed.value + "pay-details-${pay.id}" } },
                    modifier
                )
            }

            // The note outranks the subscription warning unless the status is "expired" and the
            // warning is still undismissed. For example, status "active" with 2 days left and a
            // note present shows the note, not the warning.
            noteState.value != null && (summary?.status != "expired" || "sub-warn" in dismissed.value) -> {
                // The null check and this read are in the same composition.
                val note = noteState.value!!
                BannerBar(
                    Content.Banner(
                        note.id,
                        note.text,
                        false,
                        Long.MAX_VALUE,
                        Content.t("bypass.note_open", "Подробнее"),
                        "bypass",
                    ),
                    remember { { open: Boolean -> expanded.value = open } },
                    remember(activity) { { BypassApps.dismissNote(activity) } },
                    modifier
                )
            }

            summary != null -> {
                val left = summary.daysLeft
                val status = summary.status
                // The warning shows when the subscription is expired or has 3 or fewer days left.
                // For example, 3 days left formats the "soon" text with 3 and `daysWord(3)`.
                if ((status == "expired" || left <= 3) && "sub-warn" !in dismissed.value) {
                    val text =
                        if (status == "expired") Content.t(
                            "sub.warn_expired",
                            "Подписка закончилась. Продлите, чтобы связь работала."
                        )
                        else Content.t("sub.warn_soon", "Подписка заканчивается через %d %s.")
                            .format(
                                left,
                                daysWord(left)
                            )
                    // Only the expired case sets the third flag to true. These built banners use
                    // `Long.MAX_VALUE` as their `until`.
                    BannerBar(
                        Content.Banner(
                            "sub-warn",
                            text,
                            status == "expired",
                            Long.MAX_VALUE,
                            Content.t("sub.renew", "Продлить"),
                            "renew",
                        ),
                        remember { { open: Boolean -> expanded.value = open } },
                        remember { { dismissed.value = dismissed.value + "sub-warn" } },
                        modifier
                    )
                }
            }
        }
    }
}
