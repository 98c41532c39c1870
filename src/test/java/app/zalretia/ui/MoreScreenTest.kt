/*
 * Robolectric tests of the More screen. Before each test, `pair` clears the app's shared account,
 * update and message state and the server's routes. It then pairs a device and routes its account
 * request to whatever `account` holds at that moment. Each test launches the app and lets the
 * start's refresh settle, then taps by visible text and checks the texts on screen. The update
 * tests also follow the receipts the app sends back to the server, read through `outcomes`.
 */
package app.zalretia.ui

import android.content.Context
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import android.view.View
import android.view.ViewGroup
import app.zalretia.MainActivity
import app.zalretia.Ui
import app.zalretia.net.Account
import app.zalretia.net.AppUpdate
import app.zalretia.net.Content
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import stubs.ShadowInstallSession
import stubs.Start
import stubs.StubServer
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The qualifiers fix the screen at 411 by 891 dp, so the layout and the saved screenshot do not
 * depend on the host's default size.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class MoreScreenTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val server = StubServer.get()
    /**
     * Seconds since the epoch, taken once per test. Both `paid_until` and the expected end date
     * come from it, so they agree: `now + 12 * 86400` is twelve days ahead, matching `days_left`.
     */
    private val now = System.currentTimeMillis() / 1000

    /** The account the stand-in answers; tests change it before the start. */
    private var account = """{"plan":"family","title":"Семья","seats":3,"can_invite":true,"paid_until":${now + 12 * 86400},
        "owner":true,"status":"active","days_left":12,"devices":[{"id":"d1","short":"A1","me":true,"owner":true,"last_seen":null}],
        "offers":[]}"""

    @Before
    fun pair() {
        // These flows are held in the app's shared objects, which outlive a test in this JVM;
        // without the reset one test's account, offer or messages would show in the next.
        Account._summary.value = null
        AppUpdate._offer.value = null
        AppUpdate._progress.value = AppUpdate.Progress.Idle
        Content._messages.value = emptyList()
        // Clears the previous test's routes, so a failing update pointer or a refused seat from an
        // earlier test cannot answer here.
        server.targets.clear(); server.routes.clear()
        Ui.pair("dev-more")
        // The lambda reads `account` each time it is called, not when registered. Reassigning it,
        // even from inside another route, changes what the next account refresh returns.
        server.routes["POST service.example /v1/devices/dev-more/account"] = { StubServer.Reply(200, account) }
    }

    @Test
    fun moreShowsTheAccountTheStartRefreshedAndItsMenu() {
        val activity = Ui.launch().also { Start.settle() }
        // The start's own refresh brought the account, before More was opened.
        assertEquals("Семья", Account.summary.value?.title)
        Ui.tap(activity, last = true, text = "Ещё")
        Start.screenshot(activity, File("target/more.png"))
        val texts = Start.texts(activity)
        // Formats the expected end date in Russian as day, month name and year, then swaps its
        // spaces for no-break spaces to match the card's text.
        val until = java.text.SimpleDateFormat("d MMMM yyyy", java.util.Locale("ru")).format(java.util.Date((now + 12 * 86400) * 1000))
        for (t in listOf("Ещё", "Подписка", "12\u00a0дней", "Семья · 3 места · до\u00a0${until.replace(' ', '\u00a0')}", "Продлить",
                "Пригласить близкого", "Работают напрямую", "Написать нам", "Мюон 0.32", "Проверить обновления")) {
            assertTrue("$t in $texts", t in texts)
        }
    }

    @Test
    fun theCardShowsAnExpiredAccountAndTheDetailsOfAnOpenRequest() {
        account = """{"plan":"solo","title":"Один","seats":1,"can_invite":false,"paid_until":${now - 86400},"owner":true,
            "status":"expired","days_left":0,"devices":[],"offers":[],
            "pay_request":{"id":7,"plan":"solo","title":"Один","period":"month","amount":199}}"""
        val activity = Ui.launch().also { Start.settle() }
        // Set after the start, this message naming request 7 is what turns the card's step into
        // "Пришли реквизиты по заявке №7".
        Content._messages.value = listOf(Content.Msg(1, "Реквизиты по заявке №7", now, false, false))
        Ui.tap(activity, last = true, text = "Ещё")
        val texts = Start.texts(activity)
        // No end date once expired, a single seat adds nothing; the open request replaces "Продлить".
        assertTrue("Один" in texts)
        assertTrue("Пришли реквизиты по заявке №7" in texts)
        assertTrue("Открыть заявку" in texts)
        assertFalse("Продлить" in texts)
    }

    @Test
    fun theUpdateCheckSaysLatestOrFailed() {
        val activity = Ui.launch().also { Start.settle() }
        Ui.tap(activity, last = true, text = "Ещё")
        Ui.tap(activity, last = true, text = "Проверить обновления")
        assertTrue("У вас последняя версия" in Start.texts(activity))
        // The result fades after 4 s and the link comes back; with the update server down the check failed.
        Start.settle(5000)
        // From here the update pointer answers 500, so the second check must report failure.
        server.routes["GET updates.example /v1/pointer"] = { StubServer.Reply(500, "{}") }
        Ui.tap(activity, last = true, text = "Проверить обновления")
        assertTrue("Не удалось проверить. Попробуйте позже." in Start.texts(activity))
    }

    /** The update receipts sent after the first [from] receipts (outcome, and reason if any), waiting up to 15 s for [count]. */
    private fun outcomes(from: Int, count: Int): List<String> {
        val end = System.currentTimeMillis() + 15_000
        // Each receipt is a JSON array whose first object is read. Only outcomes starting with
        // `UPDATE_` count, and a non-empty reason is appended after ": ", e.g. `UPDATE_NEED_TAP:
        // no answer within 10 s`.
        fun sent() = server.receipts.drop(from).map { JSONArray(it).getJSONObject(0) }
            .filter { it.getString("outcome").startsWith("UPDATE_") }
            .map { it.getString("outcome") + it.optString("reason").let { r -> if (r.isEmpty()) "" else ": $r" } }
        while (sent().size < count && System.currentTimeMillis() < end) Start.settle(100)
        return sent()
    }

    @Test
    fun anOfferedUpdateIsDownloadedCheckedAndInstalledFromItsButton() {
        server.publishUpdate("update.apk")
        val activity = Ui.launch().also { Start.settle() }
        Ui.tap(activity, last = true, text = "Ещё")
        assertTrue("Вышла версия\u00a00.33" in Start.texts(activity))
        assertTrue("Быстрее" in Start.texts(activity))
        // Receipts sent before the tap, such as those of the start, are skipped by passing this
        // count to `outcomes`.
        val sent = server.receipts.size
        Ui.tap(activity, last = true, text = "Обновить")
        // Downloaded, its hash and signer checked, handed to the installer, whose confirmation opened.
        val steps = listOf("UPDATE_VERIFIED", "UPDATE_SESSION_COMMITTED", "UPDATE_CONFIRM_LAUNCHED")
        assertEquals(steps, outcomes(sent, 3))
        assertEquals(AppUpdate.Progress.Confirm, AppUpdate.progress.value)
        // Left unanswered for 10 s, the app asks for a tap and reports it to the update server.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        assertEquals(AppUpdate.Progress.NeedTap, AppUpdate.progress.value)
        val tap = steps + "UPDATE_NEED_TAP: no answer within 10 s"
        assertEquals(tap, outcomes(sent, 4))
        // The tap opens the confirmation again; answered yes, the system installs the update.
        Ui.tap(activity, last = true, text = "Обновить")
        // Answers the confirmation activity that the second tap started. `answer` throws if no
        // confirmation of a waiting session was opened.
        ShadowInstallSession.answer(true)
        assertEquals(tap + "UPDATE_CONFIRM_LAUNCHED" + "UPDATE_INSTALLED", outcomes(sent, 6))
    }

    @Test
    fun anUpdateSignedByAnotherKeyIsRefused() {
        // The published file is signed by a different key, so the check stops before any session
        // is committed and only `UPDATE_BAD_CERT` is reported.
        server.publishUpdate("other.apk")
        val activity = Ui.launch().also { Start.settle() }
        Ui.tap(activity, last = true, text = "Ещё")
        val sent = server.receipts.size
        Ui.tap(activity, last = true, text = "Обновить")
        assertEquals(listOf("UPDATE_BAD_CERT"), outcomes(sent, 1))
        assertTrue("Файл не от нас — устанавливать не будем." in Start.texts(activity))
    }

    @Test
    fun familyFreesASeatAfterConfirmingAndShowsTheInviteCode() {
        // Adds device B2 by replacing the exact text that ends the first device entry. If that
        // text changes, the replace does nothing and the seat assertions fail.
        account = account.replace("\"owner\":true,\"last_seen\":null}]",
            "\"owner\":true,\"last_seen\":null},{\"id\":\"d2\",\"short\":\"B2\",\"me\":false,\"owner\":false,\"last_seen\":null}]")
        val freed = mutableListOf<String>()
        // The recorded paths checked below show that this route answers the call freeing d2.
        server.routes["POST service.example /v1/devices/dev-more/seats/"] = { call ->
            freed += call.path
            // The first try is refused.
            if (freed.size == 1) StubServer.Reply(403, "{\"error\":\"only the family owner\"}")
            else {
                // The second call drops B2 from the account, so the refresh after freeing shows
                // two free seats.
                account = account.replace(",{\"id\":\"d2\",\"short\":\"B2\",\"me\":false,\"owner\":false,\"last_seen\":null}", "")
                StubServer.Reply(200, "{}")
            }
        }
        server.routes["POST service.example /v1/devices/dev-more/invite"] = { StubServer.Reply(200, "{\"code\":\"K7Q2-M4\"}") }
        val activity = Ui.launch().also { Start.settle() }
        Ui.tap(activity, last = true, text = "Ещё")
        Ui.tap(activity, last = true, text = "Пригласить близкого")
        var texts = Start.texts(activity)
        for (t in listOf("Вы", "2", "Это устройство", "Устройство B2", "Освободить место", "владелец", "Свободно ещё 1 место")) {
            assertTrue("$t in $texts", t in texts)
        }
        // Nothing is freed before the confirmation.
        Ui.tap(activity, last = true, text = "Освободить место")
        assertTrue("Освободить место?" in Start.texts(activity))
        assertTrue(freed.isEmpty())
        Ui.tap(activity, last = true, text = "Освободить")
        // The server's reason stays; the freed note goes after 4 s.
        Start.settle(4500)
        assertTrue("Освобождать места может только тот, кто оплачивает." in Start.texts(activity))
        Ui.tap(activity, last = true, text = "Освободить место")
        Ui.tap(activity, last = true, text = "Освободить")
        texts = Start.texts(activity)
        // Both the refused and the accepted attempt hit the same path, which proves the
        // confirmation dialog, not the refusal, decides when a call is made.
        assertEquals(List(2) { "/v1/devices/dev-more/seats/d2/free" }, freed)
        assertFalse("Устройство B2" in texts)
        assertTrue("Свободно ещё 2 места" in texts)
        assertTrue("Место освобождено." in texts)
        Start.settle(4500)
        assertFalse("Место освобождено." in Start.texts(activity))
        Ui.tap(activity, last = true, text = "Пригласить близкого")
        assertTrue("K7Q2-M4" in Start.texts(activity))
    }
}
