package app.zalretia

import android.app.Activity
import android.content.Context
import android.view.FrameMetrics
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import app.zalretia.ui.ScrollMeter
import app.zalretia.net.AppUpdate
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.FrameMetricsBuilder
import org.robolectric.shadows.ShadowLooper
import stubs.Start
import stubs.StubServer
import java.util.concurrent.TimeUnit

/** The scroll meter's receipts and the update's diagnostic report. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DiagnosticsTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val server = StubServer.get()

    @Before
    fun pair() {
        Ui.pair("dev-scroll")
    }

    private fun meterThreads() = Thread.getAllStackTraces().keys.count { it.name == "scroll-meter" && it.isAlive }

    /** A frame drawn in [ms] milliseconds against a 60 Hz deadline. */
    private fun frame(ms: Long, first: Boolean = false): FrameMetrics = FrameMetricsBuilder()
        .setMetric(FrameMetrics.DRAW_DURATION, ms * 1_000_000).setMetric(FrameMetrics.DEADLINE, 16_666_667)
        .setMetric(FrameMetrics.FIRST_DRAW_FRAME, if (first) 1 else 0).build()

    /** The receipts sent after the first [from], waiting up to 10 s for [count] of them. */
    private fun receipts(from: Int, count: Int): List<String> {
        val end = System.currentTimeMillis() + 10_000
        while (server.receipts.size < from + count && System.currentTimeMillis() < end) Thread.sleep(50)
        return server.receipts.drop(from)
    }

    @Test
    fun framesDrawnWhileTheMessagesListScrollsAreSentAsOneReceiptWhenItCloses() {
        val chat = server.services.chats.getOrPut("dev-scroll") { ArrayList() }
        repeat(40) { chat.add(server.services.message("Сообщение $it", if (it % 2 == 0) "me" else "us")) }
        val activity = Ui.launch()
        val threads = meterThreads()
        Ui.tap(activity, "Сообщения")
        Start.settle(1500)
        assertEquals(threads + 1, meterThreads())
        // Every step draws a frame; only those drawn while a scroll is in progress count.
        val window = shadowOf(activity.window)
        repeat(4) {
            Ui.nodes(activity).first { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
                .config[SemanticsActions.ScrollBy].action!!.invoke(0f, -800f)
            repeat(30) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); window.reportOnFrameMetricsAvailable(frame(20)) }
        }
        val sent = server.receipts.size
        Ui.tap(activity, "←")
        val receipt = JSONArray(receipts(sent, 1).single()).getJSONObject(0)
        val f = receipt.getInt("probe_bytes")
        assertTrue("$f", f in 30 until 120)
        assertTrue(receipt.getString("target").startsWith("local/ui:messages_scroll f=$f j=100.0 big=0 t50=20.0 "))
        assertEquals("UI_METRICS", receipt.getString("outcome"))
        // The profile's status, recorded by profileinstaller's initializer at the start: no profile in this build.
        assertTrue(receipt.getString("target").contains(" aot=0 "))
        assertEquals(threads, meterThreads())
    }

    @Test
    fun aWindowOfFewerThan30FramesIsDroppedAndPercentilesLateAndBigFramesAreCounted() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // profileinstaller's initializer records the profile's status 5 to 6 s after the start; flush waits for it.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS)
        val meter = ScrollMeter(ctx, activity.window)
        meter.moving = true
        val sent = server.receipts.size
        repeat(29) { meter.listener.onFrameMetricsAvailable(activity.window, frame(10), 0) }
        meter.flush()
        // The first frame of a window is warm-up and frames while not scrolling are not counted.
        meter.listener.onFrameMetricsAvailable(activity.window, frame(100, first = true), 0)
        for (ms in 2L..60L step 2) meter.listener.onFrameMetricsAvailable(activity.window, frame(ms), 0)
        meter.moving = false
        meter.listener.onFrameMetricsAvailable(activity.window, frame(100), 0)
        meter.flush()
        val receipt = JSONArray(receipts(sent, 1).single()).getJSONObject(0)
        // 22 of 30 frames past 17.2 ms, 14 past two periods (33.3 ms); nearest rank rounded down.
        assertTrue(receipt.getString("target"), receipt.getString("target").startsWith(
            "local/ui:messages_scroll f=30 j=73.3 big=14 t50=30.0 t90=54.0 t99=58.0 u50=30.0 u90=54.0 u99=58.0 "))
        assertEquals(30, receipt.getInt("probe_bytes"))
        meter.thread.quitSafely()
    }

    @Test
    fun anUpdateThatFallsBackToATapIsReportedOncePerProcess() {
        val sent = server.receipts.size
        AppUpdate.needTap(ctx, "no answer within 10 s")
        AppUpdate.needTap(ctx, "confirm did not appear")
        val receipt = JSONArray(receipts(sent, 1).single()).getJSONObject(0)
        assertEquals(listOf("local/update", "UPDATE_NEED_TAP", "no answer within 10 s"),
            listOf("target", "outcome", "reason").map { receipt.getString(it) })
        Thread.sleep(500)
        assertEquals(sent + 1, server.receipts.size)
    }
}
