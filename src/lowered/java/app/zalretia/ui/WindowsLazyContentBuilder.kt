package app.zalretia.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.ComposableLambdaImpl
import app.zalretia.MainActivityLambda19
import kotlinx.coroutines.CoroutineScope

/**
 * Body of a `LazyColumn` in Windows. `invoke(content)` adds the body items; the first one is only
 * added while [usedTurnHint] is false.
 */
class WindowsLazyContentBuilder(
    val usedTurnHint: MutableState<Boolean>,
    val onDismissTurnHint: () -> Unit,
    val clickedSquare: () -> Unit,
    val selected: State<*>,
    val onCast: () -> Unit,
    val onCast2: () -> Unit,
    val onCast3: () -> Unit,
    val onCast4: () -> Unit,
    val scope: CoroutineScope,
    val launchNoSpace: Context,
) : (LazyListIntervalContent) -> Unit {

    /**
     * Items carry no key, so while the hint is shown every later item sits one position further
     * down.
     */
    override fun invoke(content: LazyListIntervalContent) {
        // Checked on each invoke, so the hint item drops out on the first rebuild after
        // usedTurnHint turns true.
        if (!usedTurnHint.value) {
            content.item(content = ComposableLambdaImpl(-771121744, true, MainActivityLambda19(9, onDismissTurnHint)))
        }
        content.item(content = ComposableLambdaImpl(-30943061, true, WindowsLambda13(5, clickedSquare, selected)))
        content.item(content = ComposableLambdaImpl(1527951188, true, WindowsLambda89(selected, onCast, onCast2, onCast3, onCast4, 0)))
        // This last item gets usedTurnHint and onDismissTurnHint as well, so it can dismiss the
        // hint too.
        content.item(content = ComposableLambdaImpl(-1815184269, true, WindowsLambda82(onDismissTurnHint, scope, launchNoSpace, usedTurnHint, 3)))
    }
}
