/*
 * Turns text entered or chosen in the UI into updates of two shared string states, with classId
 * picking the rule. One rule routes a command to a screen name; the others store trimmed,
 * digit-only or length-capped input and clear the second state.
 */
package app.zalretia

import androidx.compose.runtime.MutableState

// Several text-input lambdas sharing one class; classId selects the body.
class MainActivityTextInput(
    val valueState: MutableState<String?>,
    val extraState: MutableState<String?>,
    val classId: Int,
) : Function1<Any?, Any?> {

    /**
     * p1 must be a non-null String; any other value throws ClassCastException.
     */
    override fun invoke(p1: Any?): Any? {
        var text = p1 as String
        when (classId) {
            0 -> {
                // Unknown keys leave both states unchanged.
                when (text.substringBefore(':')) {
                    "update" -> extraState.value = "more"
                    "chat" -> extraState.value = "messages"
                    "help" -> {
                        // Keeps only what follows the first colon, so "x:topic" stores "topic";
                        // text without a colon is stored whole.
                        val colon = text.indexOf(':')
                        if (colon != -1) {
                            text = text.substring(colon + 1, text.length)
                        }
                        valueState.value = text
                        extraState.value = "help"
                    }
                    "renew" -> extraState.value = "renew"
                    else -> {}
                }
            }

            1 -> {
                valueState.value = text.trim()
                extraState.value = null
            }

            2 -> {
                // Keep digits only, at most six of them
                val builder = StringBuilder()
                for (index in 0 until text.length) {
                    val ch = text[index]
                    if (Character.isDigit(ch)) {
                        builder.append(ch)
                    }
                }
                // For example, "12-34 5678" collects "12345678" and stores "123456".
                valueState.value = builder.toString().take(6)
                extraState.value = null
            }

            else -> {
                // Input longer than 2000 characters is cut to its first 2000.
                valueState.value = text.take(2000)
                extraState.value = null
            }
        }
        return Unit
    }
}
