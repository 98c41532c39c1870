package app.zalretia.net

import android.Manifest
import android.app.Application
import app.zalretia.Ui
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.ShadowVpnConsent
import stubs.Start
import stubs.StubServer

/**
 * The tunnel byte count the hello carries. A class of its own: the count's state lives for the
 * process, which here is this class's JVM.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TunnelBytesTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    private val server = StubServer.get()

    @Before
    fun pair() {
        Ui.pair("dev-bytes")
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ShadowVpnConsent.agree()
    }

    @Test
    fun theNextHelloCarriesTheBytesMovedWhileTheLinkWasOnAndNotThoseWhileOff() {
        fun moved() = StubServer.received.get() + StubServer.sent.get()
        // The host starts the service the app asked for; stopped, it is destroyed, as on a device.
        fun service() = Robolectric.buildService(LinkService::class.java, shadowOf(ctx).nextStartedService).create().also { it.startCommand(0, 1) }
        val activity = Ui.launch()
        val start = moved()
        Ui.tap(activity, "Подключить")
        var link = service()
        assertTrue(Ui.awaitText(activity, "Подключено"))
        // Traffic while On: the chat opened and closed.
        Ui.tap(activity, "Сообщения")
        Ui.tap(activity, "←")
        Ui.tap(activity, "Отключить")
        link.get().onStartCommand(shadowOf(ctx).nextStartedService, 0, 2)
        link.destroy()
        assertTrue(Ui.awaitText(activity, "Отключено"))
        val untilOff = moved()
        // Traffic while Off, more than all the above (counted, it would break the bound below): a long
        // chat opened and closed.
        val chat = server.services.chats.getOrPut("dev-bytes") { ArrayList() }
        repeat(50) { chat.add(server.services.message("Длинное сообщение ".repeat(40), "me")) }
        Ui.tap(activity, "Сообщения")
        Ui.tap(activity, "←")
        val hellos = server.hellos.size
        Ui.tap(activity, "Подключить")
        link = service()
        // The next hello; the byte count is taken just before it is sent.
        val end = System.currentTimeMillis() + 15_000
        while (server.hellos.size == hellos && System.currentTimeMillis() < end) Start.settle(100)
        link.destroy()
        val carried = JSONObject(server.hellos[hellos]).getLong("tunnel_bytes")
        // At most what moved from the first tap until the link was off.
        assertTrue("$carried", carried in 1..untilOff - start)
    }
}
