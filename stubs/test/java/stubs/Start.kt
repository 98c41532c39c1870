/*
 * The program's start here: Robolectric is the host device. It starts the stand-in servers, launches
 * MainActivity, lets it settle, saves what the screen shows to target/start.png and prints the texts
 * on it. Run it with the README's start command (it is not part of the test run).
 */
package stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import app.zalretia.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        StubServer.get()
        val activity = launch()
        settle()
        val png = File(System.getProperty("stubs.dir"), "../target/start.png").canonicalFile
        screenshot(activity, png)
        println("screen saved to $png; texts on it:")
        texts(activity).forEach { println("  $it") }
    }

    companion object {
        /** Launches MainActivity with frames following the clock, so endless animations cannot hold the looper. */
        fun launch(): MainActivity {
            ShadowChoreographer.setPaused(true)
            return Robolectric.buildActivity(MainActivity::class.java).setup().get()
        }

        /** Lets coroutines, network answers and frames (16 ms each on the looper's clock) run for a while. */
        fun settle(millis: Long = 3000) {
            val end = System.currentTimeMillis() + millis
            while (System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); Thread.sleep(10) }
        }

        /** The Compose roots in [activity]'s window. */
        fun roots(activity: Activity): List<ViewRootForTest> {
            fun find(v: View): List<ViewRootForTest> = when (v) {
                is ViewRootForTest -> listOf(v)
                is ViewGroup -> (0 until v.childCount).flatMap { find(v.getChildAt(it)) }
                else -> emptyList()
            }
            return find(activity.window.decorView)
        }

        /** The texts and content descriptions the Compose content shows, top to bottom. */
        fun texts(activity: Activity): List<String> {
            return roots(activity).flatMap { root ->
                root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
                    .sortedBy { it.boundsInRoot.top }
                    .flatMap { node ->
                        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
                    }
            }
        }

        /** Draws the window into [file] as a PNG. */
        fun screenshot(activity: Activity, file: File) {
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.parentFile.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
