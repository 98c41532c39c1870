/*
 * Each classId writes a fixed pair of values into the two states. Several cases also read input
 * first, so output depends on what input held.
 */
package app.zalretia

import androidx.compose.runtime.MutableState

// Screen-switch callbacks over two captured states, picked by classId.

class MainActivityScreenSwitch(
    private val input: MutableState<Any?>,
    private val output: MutableState<Any?>,
    private val classId: Int
) : Function0<Unit> {
    override fun invoke() {
        // Any id above 7 lowercases input into output, and a null or non-String input throws
        // there.
        when (classId) {
    0 -> { input.value = null; output.value = "help"; }
    1 -> { input.value = "bypass"; output.value = "messages"; }
    2 -> { output.value = input.value as String?; input.value = "main"; }
    // A null input makes output "more", any other value gives "main", and input is cleared either
    // way.
    3 -> { output.value = if (input.value as String? == null) "more" else "main"; input.value = null; }
    4 -> { input.value = "renew"; output.value = "messages"; }
    5 -> { input.value = "renew"; output.value = "messages"; }
    6 -> { input.value = "more"; output.value = "messages"; }
    7 -> { input.value = null; output.value = ""; }
    else -> { output.value = (input.value as String).lowercase(); }
}
return Unit
}
}
