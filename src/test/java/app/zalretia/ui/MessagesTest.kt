/*
 * Robolectric tests of the chat and help screens, plus the pure helpers messageFeed and
 * sendMessage. pair() clears Content's messages flow and routes the messages endpoint on
 * StubServer. The bare path returns the chat list, /new appends the sent text as a message of the
 * device's own, and any other subpath is recorded in events as "id kind" with the text appended
 * when present. The first test drives the chat from the main screen and checks the shown, reply
 * and read events in order. The rest cover a banner opening a help topic, feed folding and paging,
 * and a failed send.
 */
package app.zalretia.ui

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import app.zalretia.MainActivity
import app.zalretia.Ui
import app.zalretia.net.Content
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import stubs.Start
import stubs.StubServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MessagesTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val server = StubServer.get()
    /**
     * Seconds since the epoch; the chat and banner timestamps are offsets from it.
     */
    private val now = System.currentTimeMillis() / 1000

    /** The stand-in's chat (operator and device share id 1) and the events it was sent, "id kind text". */
    private val chat = mutableListOf(
        """{"id":1,"text":"Хочу продлить","at":${now - 120},"read":true,"from":"me"}""",
        """{"id":1,"text":"Здравствуйте! Реквизиты по заявке №7","at":${now - 60},"read":false,"from":"us"}""",
    )
    /**
     * Filled by the route in call order, and asserted as a whole sequence.
     */
    private val events = mutableListOf<String>()

    @Before
    fun pair() {
        // The flow is static and would otherwise show the previous test's messages.
        Content._messages.value = emptyList()
        Ui.pair("dev-msg")
        server.routes["POST server.example /v1/devices/dev-msg/messages"] = { call ->
            val rest = call.path.substringAfter("/messages")
            val json = if (call.body.isEmpty()) null else call.json
            when {
                // Returns the whole list each time, including messages appended by /new.
                rest == "" -> StubServer.Reply(200, """{"messages":[${chat.joinToString(",")}]}""")
                rest == "/new" -> {
                    // Appends a message of the device's own with id 2, so the next fetch shows the
                    // sent text.
                    chat += """{"id":2,"text":"${json!!["text"]!!.jsonPrimitive.content}","at":$now,"read":true,"from":"me"}"""
                    StubServer.Reply(200, "{}")
                }
                else -> {
                    // For example, a call to /1/event with kind reply and text Перевёл is recorded
                    // as "1 reply Перевёл".
                    events += rest.removePrefix("/").removeSuffix("/event") + " " + json!!["kind"]!!.jsonPrimitive.content +
                        (json["text"]?.let { " " + it.jsonPrimitive.content } ?: "")
                    StubServer.Reply(200, "{}")
                }
            }
        }
    }

    @Test
    fun theChatOpensFromTheMainScreenAndSendsRepliesAndReceipts() {
        val activity = Start.launch()
        Start.settle()
        Ui.tap(activity, "Сообщения")
        Start.settle()
        var shown = Start.texts(activity)
        for (t in listOf("Хочу продлить", "Здравствуйте! Реквизиты по заявке №7")) assertTrue(t, t in shown)
        // The operator's unread message was reported as shown when the feed showed it.
        assertEquals(listOf("1 shown"), events)

        Ui.type(activity, "Спасибо")
        send(activity)
        shown = Start.texts(activity)
        assertTrue("Спасибо" in shown)
        assertTrue(shown.any { it.startsWith("Обычно отвечаем") })

        // A long press on the operator's bubble starts a reply; it goes as that message's event.
        Ui.longPress(activity, "Здравствуйте! Реквизиты по заявке №7")
        assertTrue(Start.texts(activity).any { it.startsWith("Ответ на: Здравствуйте!") })
        Ui.type(activity, "Перевёл")
        send(activity)
        // The reply goes out as an event on message 1, not through /new, and the reply banner then
        // clears.
        assertEquals("1 reply Перевёл", events.last())
        assertFalse(Start.texts(activity).any { it.startsWith("Ответ на:") })

        // A tap on it marks it read.
        Ui.tap(activity, "Здравствуйте! Реквизиты по заявке №7")
        assertEquals("1 read", events.last())
        Start.screenshot(activity, File(System.getProperty("stubs.dir"), "../target/messages.png"))
        // Each action produced exactly one event, in order.
        assertEquals(listOf("1 shown", "1 reply Перевёл", "1 read"), events)
        Ui.tap(activity, "←")
        assertFalse("Хочу продлить" in Start.texts(activity))
    }

    @Test
    fun theHelpTopicABannerNamesOpensWithItsBody() {
        // Two help topics and a banner valid for an hour past now whose button opens the vpn
        // topic.
        ctx.getSharedPreferences("content", 0).edit().putString("content", """{"help":[
            {"id":"pay","title":"Как оплатить","body":"Переводом на карту."},
            {"id":"vpn","title":"Не подключается","body":"Перезапустите приложение."}],
            "banner":{"id":"b1","text":"Есть ответ","until":${now + 3600},"button":{"label":"Читать","action":"help:vpn"}}}""").commit()
        val activity = Start.launch()
        Start.settle()
        Ui.tap(activity, "Есть ответ")
        Ui.tap(activity, "Читать")
        val shown = Start.texts(activity)
        // Only the chosen topic's title and body appear; the other topic's title is absent.
        assertEquals(listOf("Не подключается", "Не подключается", "Перезапустите приложение."), shown.filter { it.startsWith("Не") || it.startsWith("Пере") })
        assertFalse("Как оплатить" in shown)
    }

    @Test
    fun theFeedFoldsThreadsSplitsDaysAndSeriesAndPagesEarlier() {
        val day = 86_400L
        // Noon two UTC days back. For example, now = 1_000_000 gives day 11, minus 2 is 9, and 9 ×
        // 86400 + 43200 = 820_800; noon keeps the local date the same for zones within twelve
        // hours of UTC.
        val base = (now / day - 2) * day + 12 * 3600
        // The last flag marks the message as the device's own; every message here is read.
        fun m(id: Long, at: Long, mine: Boolean, text: String = "t$id") = Content.Msg(id, text, at, true, mine)
        val list = listOf(
            m(1, base, true), m(1, base + 60, false, "Заявка №7 принята"), m(2, base + 120, false),
            m(3, base + 120 + 300, false), m(4, base + day, false, "Реквизиты по №7"),
        )
        // A trailing dot marks a message that ends its series.
        fun keys(rows: List<FeedRow>) = rows.map { it.key + if (it is FeedRow.Message && it.lastInSeries) "." else "" }
        // Folded: the thread's line at its first message, only its latest message shown.
        val d0 = java.text.SimpleDateFormat("yyyyMMdd").format(java.util.Date(base * 1000))
        val d1 = java.text.SimpleDateFormat("yyyyMMdd").format(java.util.Date((base + day) * 1000))
        // Message 2 follows the operator's message 1 by 60 s and message 3 follows message 2 by
        // exactly 300 s, which is not more than five minutes, so 2 and 3 form one series that ends
        // at 3.
        assertEquals(
            listOf("day:$d0", "me:1.", "us:2", "us:3.", "day:$d1", "thr:7", "us:4."),
            keys(messageFeed(list, 50, emptySet())),
        )
        // Open: its messages in place; a series ends on a change of side or day, or after more than 5 minutes.
        assertEquals(
            listOf("day:$d0", "me:1.", "thr:7", "us:1", "us:2", "us:3.", "day:$d1", "us:4."),
            keys(messageFeed(list, 50, setOf(7L))),
        )
        // Past the limit, «Показать раньше» comes first and the oldest messages wait.
        assertEquals(listOf("more", "day:$d0", "us:3.", "day:$d1", "us:4."), keys(messageFeed(list, 2, emptySet())))
    }

    @Test
    fun aFailedSendKeepsTheDraftAndReplyTargetAndShowsWhy() = runBlocking {
        val to = Content.Msg(1, "x", 0, false, false)
        val draft = mutableStateOf("Ок")
        val replyTo = mutableStateOf<Content.Msg?>(to)
        val error = mutableStateOf<String?>(null)
        val sending = mutableStateOf(true)
        // The sender returns an error text, so the draft and reply target stay, the error is shown
        // and sending is turned off.
        sendMessage(to, { _, _ -> "Нет связи" }, "Ок", { null }, draft, replyTo, error, sending)
        assertEquals(listOf("Ок", to, "Нет связи", false), listOf(draft.value, replyTo.value, error.value, sending.value))
        // Without a reply target the send succeeds, and the draft and reply target are cleared.
        sendMessage(null, { _, _ -> "unused" }, "Ок", { null }, draft, replyTo, error, sending)
        assertEquals(listOf("", null), listOf(draft.value, replyTo.value))
    }

    /** The send button: the clickable at the bottom right. */
    private fun send(activity: Activity) {
        // Takes the clickable whose bottom plus right edge is largest, the one nearest the
        // bottom-right corner, then settles 2.5 s for the round trip.
        Ui.nodes(activity).filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
            .maxBy { it.boundsInWindow.bottom + it.boundsInWindow.right }
            .config[SemanticsActions.OnClick].action!!.invoke()
        Start.settle(2500)
    }
}
