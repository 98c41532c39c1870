/*
 * Builds lazy list content for the offer screen in a fixed order: an optional header, a
 * placeholder while no summary is loaded, one row per offer, then the plan sheet when showSheet is
 * set. Summary and showSheet are read when the content is built.
 */
package app.zalretia.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import app.zalretia.net.Account.Offer
import app.zalretia.net.Account.Summary
import kotlinx.coroutines.CoroutineScope

private class OffersContent(
    private val hasHeader: Boolean,
    private val offers: List<Offer>,
    private val selectedOffer: Offer?,
    private val headerOffers: List<Offer>,
    private val pending: MutableState<Offer?>,
    private val summary: MutableState<Summary?>,
    private val dialogState: MutableState<String?>,
    private val showSheet: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val pickState: MutableState<Boolean>,
    private val confirmState: MutableState<Boolean>,
) : (LazyListScope) -> Unit {

    override fun invoke(content: LazyListScope) = content.run {
        if (hasHeader) item { OfferHeader(selectedOffer, headerOffers, pending) }
        if (summary.value == null) item { NoSummary() }
        offers.forEach { o ->
            item(key = o.plan) {
                // Current is decided by identity, so an offer equal to but not the same object as
                // selectedOffer is not marked current.
                OfferRow(o, pending, isCurrent = o === selectedOffer, dialogState = dialogState)
            }
        }
        if (showSheet.value) item { PlanSheet(scope, context, onDismiss, pickState, confirmState) }
    }

}
