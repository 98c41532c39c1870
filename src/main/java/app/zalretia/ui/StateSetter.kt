/*
 * Sets a nullable Boolean state by code: 0 gives null, 2 and 3 give true, and 1 or any other code
 * gives false.
 */
package app.zalretia.ui

import androidx.compose.runtime.MutableState

private class StateSetter(
    private val state: MutableState<Boolean?>,
    private val code: Int,
) : () -> Unit {

    override fun invoke() {
        when (code) {
            0 -> { state.value = null }
            1 -> { state.value = false }
            2 -> { state.value = true }
            3 -> { state.value = true }
            else -> { state.value = false }
        }
    }

}
