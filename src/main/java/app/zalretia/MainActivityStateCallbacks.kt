/*
 * Each instance wraps one MutableState. On invoke it either writes a fixed value into it (a screen
 * name, a flag, null or an added set entry) or reads it back as the type the classId expects.
 */
package app.zalretia

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates
import app.zalretia.net.AuthApi
import org.json.JSONObject

// Callbacks over one captured state, picked by classId; 21 asks the server to
// e-mail a sign-in code to the address held in the state.

class MainActivityStateCallbacks(
    private val state: MutableState<Any?>,
    private val classId: Int
) : Function0<Any?> {

    /**
     * This constructor always selects case 21, the e-mail sign-in request.
     */
    constructor(api: AuthApi, state: MutableState<Any?>) : this(state, 21)

    /**
     * Id 2 has no branch, so it falls to else and sets true.
     */
    override fun invoke(): Any? = when (classId) {
    0 -> { state.value = true; Unit }
    1 -> {
        // The state must hold a list-building lambda, or the cast throws.
        LazyListIntervalContent(state.value as LazyListScope.() -> Unit)
    }
    3 -> state.value as List<*>?
    4 -> state.value as Boolean
    5 -> {
        // A null state throws IllegalStateException instead of returning.
        checkNotNull(state.value as LayoutCoordinates?)
    }
    6 -> {
        checkNotNull(state.value as LayoutCoordinates?)
    }
    7 -> {
        checkNotNull(state.value as LayoutCoordinates?)
    }
    8 -> { state.value = "more"; Unit }
    9 -> { state.value = "more"; Unit }
    10 -> { state.value = "messages"; Unit }
    11 -> { state.value = "more"; Unit }
    12 -> { state.value = "more"; Unit }
    13 -> { state.value = "more"; Unit }
    // Builds a new set with "sub-warn" added. If the entry is already there, the set is unchanged.
    14 -> { state.value = (state.value as Set<*>) + "sub-warn"; Unit }
    15 -> { state.value = "main"; Unit }
    16 -> { state.value = "renew"; Unit }
    17 -> { state.value = "family"; Unit }
    18 -> { state.value = "bypass"; Unit }
    19 -> { state.value = true; Unit }
    20 -> { state.value = false; Unit }
    21 -> {
        val em = state.value as String
        val out = JSONObject().put("email", em)
        // The first element of the returned pair is read as the status code. Code 0 maps to the
        // no-connection error.
        when (AuthApi.post("/v1/auth/email/start", out).first.toInt()) {
            0 -> AuthApi.Result.Error("Нет связи с сервером. Проверьте интернет")
            200 -> AuthApi.Result.Ok("")
            429 -> AuthApi.Result.Error("Слишком много писем. Попробуйте через час")
            else -> AuthApi.Result.Error("Не получилось отправить код")
        }
    }
    22 -> { state.value = null; Unit }
    23 -> { state.value = null; Unit }
    24 -> { state.value = null; Unit }
    25 -> { state.value = null; Unit }
    26 -> { state.value = false; Unit }
    27 -> { state.value = false; Unit }
    28 -> { state.value = null; Unit }
    else -> { state.value = true; Unit }
}
}
