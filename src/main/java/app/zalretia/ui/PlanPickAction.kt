package app.zalretia.ui

import androidx.compose.runtime.MutableState
import app.zalretia.net.Account.Offer
import kotlin.Triple

internal class PlanPickAction(
    private val offer: Offer,
    private val amount: Int,
    private val message: MutableState<String?>,
    private val yearly: MutableState<Boolean>,
    private val result: MutableState<Triple<Offer, String, Int>?>,
) : () -> Unit {

    /**
     * The message is cleared first. "year" is used only when yearly is on and the offer's year is
     * non-null, otherwise "month".
     */
    override fun invoke() {
        message.value = null
        val mode = if (yearly.value && offer.year != null) "year" else "month"
        result.value = Triple(offer, mode, amount)
    }

}
