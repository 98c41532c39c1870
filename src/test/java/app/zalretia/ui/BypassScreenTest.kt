/*
 * Robolectric UI tests of the bypass screen and of sendRequest. pair() routes the bypass requests
 * endpoint on StubServer: a path ending in /list gets a list with one added and one rejected
 * request. Every other call is recorded in asked and answered with answer, after waiting on held
 * when it is set. pair() also installs two launcher apps with plain labels. The first test goes
 * from the recent-app note to the list, searches, sends while backing out of the sheet, and names
 * an app by hand; the second maps server replies to Ask results.
 */
package app.zalretia.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import app.zalretia.MainActivity
import app.zalretia.Ui
import app.zalretia.net.BypassApps
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.Start
import stubs.StubServer
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BypassScreenTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val server = StubServer.get()
    /** The bypass requests the stand-in received, and its answer to the next one. */
    private val asked = mutableListOf<StubServer.Call>()
    private var answer = StubServer.Reply(200, "{\"state\":\"open\"}")
    /** While set, the stand-in holds its answer until it is counted down. */
    private var held: CountDownLatch? = null

    @Before
    fun pair() {
        Ui.pair("dev-bypass")
        // The handler waits on held, and the test counts the latch down from its own thread, so
        // the request is handled on another thread; the wait is capped at 10 seconds.
        server.routes["POST backend.example /v1/devices/dev-bypass/bypass/requests"] = { call ->
            if (call.path.endsWith("/list")) StubServer.Reply(200, """{"requests":[
                {"id":1,"package":"ru.shop.app","name":"Магазин","state":"added","created":1},
                {"id":2,"package":null,"name":"Мой банк","state":"rejected","created":2}]}""")
            else { asked += call; held?.await(10, TimeUnit.SECONDS); answer }
        }
        // Two launchable apps on the device.
        for ((pkg, label) in listOf("ru.bank.app" to "Банк", "ru.maps.app" to "Карты")) {
            // Each app gets an activity with a MAIN/LAUNCHER filter so it is found as launchable,
            // and its label is set with nonLocalizedLabel so it reads without resources.
            val pm = shadowOf(ctx.packageManager)
            val activity = ComponentName(pkg, "$pkg.Main")
            pm.addActivityIfNotPresent(activity)
            pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
            pm.getInternalMutablePackageInfo(pkg).applicationInfo!!.nonLocalizedLabel = label
        }
    }

    @Test
    fun theNoteOpensTheListWhereAnAppIsAskedFor() {
        // The shared list as the policy sync stores it, with an app that came in recently.
        ctx.getSharedPreferences("bypass", 0).edit().putString("shared",
            """{"schema":1,"apps":[{"p":"ru.shop.app","n":"Магазин"}],"recent":[{"p":"ru.shop.app","n":"Магазин","d":"2030-01-01"}]}""",
        ).commit()
        val activity = Start.launch()
        Start.settle()
        Ui.tap(activity, "Магазин теперь работает напрямую")
        Ui.tap(activity, "Подробнее")
        // Writes a screenshot beside the stubs directory; no assertion reads it.
        Start.screenshot(activity, File(System.getProperty("stubs.dir"), "../target/bypass.png"))
        val shown = Start.texts(activity)
        println(shown)
        // The section heads, the two request states from the /list reply, and both installed apps.
        for (t in listOf("Работают напрямую", "Ваши заявки", "Добавлено: Магазин", "Не добавлено: Мой банк", "Банк", "Карты")) {
            assertTrue(t, t in shown)
        }
        // Opening the list saw the note off.
        assertNull(BypassApps.note.value)

        // The search keeps the apps whose name matches.
        Ui.type(activity, "карт")
        // The lowercase query matches a capitalised label, so the search ignores case.
        assertTrue(Start.texts(activity).let { "Карты" in it && "Банк" !in it })
        Ui.tap(activity, "Карты")
        assertTrue("Попросить добавить «Карты»?" in Start.texts(activity))
        // Back while the request is sending leaves the sheet, which then shows the answer.
        held = CountDownLatch(1)
        Ui.tap(activity, "Отправить")
        activity.onBackPressedDispatcher.onBackPressed()
        Start.settle(1000)
        assertTrue("Отправляем…" in Start.texts(activity))
        // Releasing the latch lets the answer through; the default open reply shows the sent
        // message.
        held!!.countDown()
        assertTrue(Ui.awaitText(activity, "Отправили. Обычно отвечаем в течение нескольких часов."))
        // Exactly one request went out, and it carried the chosen app's package.
        assertEquals("ru.maps.app", asked.single().json["package"]!!.jsonPrimitive.content)
        Ui.tap(activity, "Готово")
        assertFalse(Start.texts(activity).any { it.startsWith("Отправили") })

        // An app not in the list is named by hand; back then closes the sheet, the naming and the screen in turn.
        Ui.tap(activity, "Нет в списке? Напишите название")
        // The first node that accepts SetText is taken as the name field.
        val field = Ui.nodes(activity).first { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("Моё приложение"))
        Ui.tap(activity, "Дальше")
        assertTrue("Попросить добавить «Моё приложение»?" in Start.texts(activity))
        // Each back press is settled and returns the visible texts: first the sheet closes, then
        // the naming step, then the screen itself.
        val back = { activity.onBackPressedDispatcher.onBackPressed(); Start.settle(1000); Start.texts(activity) }
        assertTrue(back().let { "Дальше" in it && "Отправить" !in it })
        assertTrue(back().let { "Поиск" in it && "Дальше" !in it })
        assertFalse("Поиск" in back())
    }

    @Test
    fun theServersAnswerBecomesTheSheetsResult() = runBlocking {
        // The label carries spaces; the request sent is expected to carry the trimmed name.
        val app = BypassApps.Installed("ru.bank.app", " Банк ")
        // waiting maps to Waiting, and open with in_list to InList; open alone, as in the default
        // answer, gives the sent result.
        answer = StubServer.Reply(200, "{\"state\":\"waiting\",\"in_list\":true}")
        assertEquals(BypassApps.Ask.Waiting, sendRequest(app, ctx))
        answer = StubServer.Reply(200, "{\"state\":\"open\",\"in_list\":true}")
        assertEquals(BypassApps.Ask.InList, sendRequest(app, ctx))
        // A 429 with detail "limit" becomes the daily-limit error.
        answer = StubServer.Reply(429, "{\"detail\":\"limit\"}")
        assertTrue((sendRequest(app, ctx) as BypassApps.Ask.Err).text.startsWith("Сегодня просьб уже три"))
        answer = StubServer.Reply(429, "{\"detail\":\"muted until 90\"}")
        // The detail's 90 is read as seconds: 90 s is 90_000 ms, formatted as HH:mm in the default
        // zone, which the error text must contain.
        val muted = java.text.SimpleDateFormat("HH:mm").format(java.util.Date(90_000L))
        assertTrue((sendRequest(app, ctx) as BypassApps.Ask.Err).text.contains("отправить в $muted."))
        // A name typed by hand goes without a package.
        answer = StubServer.Reply(200, "not json")
        // An unparseable body on a 200 still counts as Sent.
        assertEquals(BypassApps.Ask.Sent, sendRequest(BypassApps.Installed("?", "Моё приложение"), ctx))
        assertEquals("Банк", asked.first().json["name"]!!.jsonPrimitive.content)
        // The hand-named app's request has no package key at all.
        assertFalse("package" in asked.last().json)
    }
}
