/*
 * Robolectric tests that drive MainActivity against the stub server. One test taps connect and
 * disconnect, and steps LinkService by hand through the VPN consent result and the start and stop
 * intents the app sends. The other seeds cached content with a banner and checks what the main
 * screen shows on either side of the banner's until time. setUp resets the shared static state
 * before each test (consent shadow, link state, account summary, content), since it would
 * otherwise carry over within one JVM. tearDown shuts down any service a test built.
 */
package app.zalretia

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import app.zalretia.net.Account
import app.zalretia.net.Content
import app.zalretia.net.LinkService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import stubs.ShadowVpnConsent
import app.zalretia.Ui.awaitText
import app.zalretia.Ui.tap
import stubs.Start
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = StubServer.get()
    /**
     * Null until connectButtonStartsAndStopsTheLink builds the service; tearDown shuts it down
     * through this.
     */
    private var link: ServiceController<LinkService>? = null

    @Before
    fun setUp() {
        ShadowVpnConsent.reset()
        LinkService._state.value = LinkService.State.Off
        Account._summary.value = null
        Content.apply(JSONObject())
        // Granted beforehand, so the app finds the notification permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @After
    fun tearDown() {
        link?.get()?.shutdown()
    }

    /** A device paired earlier: its id, its key known to the server, and a summary cached [daysAgo] days ago. */
    private fun paired(daysLeft: Int, status: String = "active") {
        Ui.pair("dev-app")
        // paid_until is now plus daysLeft days in epoch seconds, e.g. 20 gives now + 1,728,000;
        // days_left carries the same count.
        val summary = JSONObject().put("plan", "solo").put("title", "Один").put("seats", 1).put("can_invite", false)
            .put("paid_until", System.currentTimeMillis() / 1000 + daysLeft * 86400L).put("owner", true)
            .put("status", status).put("days_left", daysLeft).put("devices", org.json.JSONArray())
        // saved_at is now, so the cached summary counts as fresh; commit writes synchronously, so
        // the activity launched next reads it.
        app.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("device_id", "dev-app")
            .putString("summary", summary.toString()).putLong("saved_at", System.currentTimeMillis() / 1000).commit()
    }

    @Test
    fun connectButtonStartsAndStopsTheLink() {
        paired(daysLeft = 20)
        // One message from "us" in this device's stub chat, which the start fetches as an unread
        // operator message.
        server.services.chats["dev-app"] = mutableListOf(server.services.message("Здравствуйте!", "us"))
        val activity = Ui.launch()
        assertTrue(Start.texts(activity).contains("Нажмите, чтобы подключиться"))
        // The start fetched the operator's unread message, which lights the corner, before any connect.
        Start.settle(1000)
        assertTrue(Content.messages.value.single().let { !it.mine && !it.read })
        tap(activity, "Подключить")
        // VPN consent is asked first; the user agrees.
        val consent = shadowOf(activity).nextStartedActivityForResult
        ShadowVpnConsent.agree()
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        // The host starts the service the app asked for.
        val start = shadowOf(app).nextStartedService
        assertEquals("start", start.action)
        // Robolectric only records the started service, so the test creates it and delivers the
        // start intent itself, with start id 1.
        link = Robolectric.buildService(LinkService::class.java, start).create().also { it.startCommand(0, 1) }
        assertTrue(awaitText(activity, "Подключено"))
        assertEquals(LinkService.State.On, LinkService.state.value)

        tap(activity, "Отключить")
        val stop = shadowOf(app).nextStartedService
        assertEquals("stop", stop.action)
        // The stop intent goes to the same service instance, with start id 2 after the first
        // command's 1.
        link!!.get().onStartCommand(stop, 0, 2)
        assertTrue(awaitText(activity, "Отключено"))
    }

    @Test
    fun serverBannerShowsUntilItsTimeThenTheSubscriptionWarning() {
        paired(daysLeft = 2)
        val now = System.currentTimeMillis() / 1000
        // Builds content at schema 1 with one banner, b1, shown until the given epoch second.
        fun content(until: Long) = JSONObject().put("schema", 1)
            .put("banner", JSONObject().put("id", "b1").put("text", "Плановые работы ночью").put("until", until))
        // An hour ahead, so the banner is current at launch and the subscription warning stays
        // hidden.
        app.getSharedPreferences("content", Context.MODE_PRIVATE).edit().putString("content", content(now + 3600).toString()).commit()
        val activity = Ui.launch()
        assertTrue(awaitText(activity, "Плановые работы ночью"))
        assertFalse(Start.texts(activity).any { "Подписка" in it })

        // One second in the past, so on a fresh launch the expired banner gives way to the
        // warning; 2 takes daysWord's 2..4 form «дня».
        app.getSharedPreferences("content", Context.MODE_PRIVATE).edit().putString("content", content(now - 1).toString()).commit()
        val later = Ui.launch()
        assertTrue(awaitText(later, "Подписка заканчивается через 2 дня."))
    }
}
