package app.zalretia.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zalretia.net.Account.Offer

/**
 * The two constructors fill separate fields. One takes a step list and a current index, the other
 * one offer with its mode and price. The unused side is left empty, null or zero, so only one
 * part draws.
 */
internal class StepRowContent : @Composable (ColumnScope) -> Unit {

    private val steps: List<Pair<String, Int>>
    private val onClick: () -> Unit
    private val mode: String
    private val index: Int
    private val offer: Offer?
    private val price: Int

    constructor(steps: List<Pair<String, Int>>, current: Int, onClick: () -> Unit) {
        this.steps = steps
        index = current
        this.onClick = onClick
        offer = null
        mode = ""
        price = 0
    }

    constructor(offer: Offer, mode: String, price: Int) {
        this.offer = offer
        this.mode = mode
        this.price = price
        steps = emptyList()
        index = 0
        onClick = {}
    }

    @Composable override fun invoke(scope: ColumnScope) {
        with(scope) {
            offer?.run {
                Text(
                    "$title · $mode",
                    style=small.copy(fontSize=17.sp, lineHeight=24.sp),
                )
                Text(rub(price), Modifier.padding(top=4.dp), softWrap=false, maxLines=1, style=priceStyle)
            }
            // Each pair is a label and a zero-based position. The number shown is position + 1;
            // with three steps and index 1, positions 0, 1, 2 get states 0, 1, 2 and numbers 1, 2,
            // 3. Last assumes positions run 0 to size - 1.
            steps.map { it.run {
                Step(
                    n=second + 1,
                    label=first,
                    // 0 done, 1 current, 2 not reached yet
                    state=if (second < index) 0 else if (second == index) 1 else 2,
                    first=second == 0,
                    last=second == steps.size - 1,
                    onClick=onClick,
                )
            } }
        }
    }
}
