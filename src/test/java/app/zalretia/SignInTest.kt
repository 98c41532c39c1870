package app.zalretia

import android.app.Application
import app.zalretia.Ui.awaitText
import app.zalretia.Ui.tap
import app.zalretia.Ui.type
import app.zalretia.net.DeviceIdentity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import stubs.Start
import stubs.StubServer

// Its own class, so it runs first in its JVM: Compose's global snapshot watcher keeps to the first
// test's main looper, and typing is a change made from outside a composition.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SignInTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = StubServer.get()

    @Test
    fun signInByEmailCodePairsTheDeviceAndOpensTheMainScreen() {
        val activity = Ui.launch()
        assertTrue(Start.texts(activity).containsAll(listOf("Вход", "Продолжить")))
        type(activity, "User@Mail.example")
        tap(activity, "Продолжить")
        assertTrue(awaitText(activity, "Код из письма"))
        // A wrong code is refused with the server's reason.
        type(activity, "000000".takeIf { it != server.services.letters["user@mail.example"] } ?: "111111")
        tap(activity, "Войти")
        assertTrue(awaitText(activity, "Неверный код"))
        type(activity, server.services.letters.getValue("user@mail.example"))
        tap(activity, "Войти")
        assertTrue(awaitText(activity, "Нажмите, чтобы подключиться"))
        // Pairing refreshed the new, unpaid account at once.
        assertTrue(awaitText(activity, "Подписка закончилась. Продлите, чтобы связь работала."))
        assertTrue(DeviceIdentity(app).deviceId!!.startsWith("dev-"))
    }

}
