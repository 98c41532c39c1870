/*
 * Captures the arguments of a PlanCard call so it can run later as a composable body. It forwards
 * the stored offer, index, flags and onClick with the given composer, plus flags from
 * Updater.updateChangedFlags(1).
 */
package app.zalretia.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import app.zalretia.net.Account

class PlanCardLambda(
    val offer: Account.Offer,
    val index: Int,
    val selected: Boolean,
    val highlighted: Boolean,
    val onClick: Function0<Unit>,
    changed: Int,
) : Function2<GapComposer, Int, Unit> {
    override fun invoke(
        composer: GapComposer,
        changed: Int,
    ) = WindowsKt.PlanCard(
        offer,
        index,
        selected,
        highlighted,
        onClick,
        composer,
        Updater.updateChangedFlags(1),
    )
}
