package app.zalretia.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.ComposableLambdaImpl
import app.zalretia.MainActivityComposableLambdas
import kotlinx.coroutines.CoroutineScope

/**
 * Body of a `LazyColumn` in Windows. `invoke(content)` adds the body items; the first one is only
 * added while [updateFound] is false.
 */
class WindowsLazyContentBuilder(
    val updateFound: MutableState<Boolean>,
    val onUpdate: () -> Unit,
    val onStatus: () -> Unit,
    val summaryState: State<*>,
    val onMenu1: () -> Unit,
    val onMenu2: () -> Unit,
    val onMenu3: () -> Unit,
    val onMenu4: () -> Unit,
    val scope: CoroutineScope,
    val context: Context,
) : (LazyListIntervalContent) -> Unit {

    /**
     * Items carry no key, so while the update row is shown every later item sits one position further
     * down.
     */
    override fun invoke(content: LazyListIntervalContent) {
        // Checked on each invoke, so the update row drops out on the first rebuild after
        // updateFound turns true.
        if (!updateFound.value) {
            content.item(content = ComposableLambdaImpl(-771121744, true, MainActivityComposableLambdas(9, onUpdate)))
        }
        content.item(content = ComposableLambdaImpl(-30943061, true, WindowsLambda13(5, onStatus, summaryState)))
        content.item(content = ComposableLambdaImpl(1527951188, true, WindowsLambda89(summaryState, onMenu1, onMenu2, onMenu3, onMenu4, 0)))
        // This last item gets updateFound and onUpdate as well, so it can show the update row
        // under the version once updateFound is true.
        content.item(content = ComposableLambdaImpl(-1815184269, true, PlanVersionOrFamilyLambda(onUpdate, scope, context, updateFound, 3)))
    }
}
