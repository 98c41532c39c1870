/*
 * A single Robolectric sign-in test of input handling against the stub server. The typed address
 * keeps its case in the field but loses its outer spaces, and the confirmation shows it
 * lowercased. The code field drops separators and trims extra digits, leaving the six-digit code
 * from the stub letter. Signing in with that code reaches the main screen.
 */
package app.zalretia

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.zalretia.Ui.awaitText
import app.zalretia.Ui.tap
import app.zalretia.Ui.type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer

// Its own class, so it runs first in its JVM (see SignInTest).
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SignInInputTest {
    private val server = StubServer.get()

    /**
     * Reads the text of the first node on screen that exposes editable text.
     */
    private fun field(activity: MainActivity) =
        Ui.nodes(activity).firstNotNullOf { it.config.getOrNull(SemanticsProperties.EditableText) }.text

    @Test
    fun theAddressIsTrimmedAndShownLowercasedAndTheCodeKeepsSixDigits() {
        val activity = Ui.launch()
        type(activity, "  Input@Mail.Example ")
        assertEquals("Input@Mail.Example", field(activity))
        tap(activity, "Продолжить")
        assertTrue(awaitText(activity, "Отправили на input@mail.example. Код действует 15 минут."))
        val letter = server.services.letters.getValue("input@mail.example")
        // A letter of 123456 is typed as "12 - 34 - 56" plus "99"; the field must keep only the
        // letter's six digits.
        type(activity, letter.chunked(2).joinToString(" - ") + "99")
        assertEquals(letter, field(activity))
        tap(activity, "Войти")
        assertTrue(awaitText(activity, "Нажмите, чтобы подключиться"))
    }
}
