package app.zalretia

import android.app.Activity
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import app.zalretia.net.DeviceIdentity
import org.robolectric.RuntimeEnvironment
import stubs.Start
import stubs.StubServer

/** Drives the app's screens as a user would: launch, read, tap, type. */
object Ui {
    fun launch(): MainActivity = Start.launch().also { Start.settle(1500) }

    /** Leaves this device paired as [id], as sign-in does: its id stored, its key known to the stand-in server. */
    fun pair(id: String) {
        val identity = DeviceIdentity(RuntimeEnvironment.getApplication())
        identity.prefs.edit().putString("device_id", id).commit()
        StubServer.get().devices[id] = identity.privateKey().generatePublicKey()
    }

    /** Every semantics node on screen, with each clickable merged with what it holds. */
    fun nodes(activity: Activity): List<SemanticsNode> =
        Start.roots(activity).flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    /** Taps the node that shows [text] (or is described by it); the [last] of several if asked. */
    fun tap(activity: Activity, text: String, last: Boolean = false) {
        val found = nodes(activity).filter { n ->
            val shown = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
            text in shown && n.config.getOrNull(SemanticsActions.OnClick) != null
        }
        val node = if (last) found.last() else found.first()
        node.config[SemanticsActions.OnClick].action!!.invoke()
        Snapshot.sendApplyNotifications()
        Start.settle(1500)
    }

    /** Long-presses the node that shows [text]. */
    fun longPress(activity: Activity, text: String) {
        nodes(activity).first { n ->
            text in n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } &&
                n.config.getOrNull(SemanticsActions.OnLongClick) != null
        }.config[SemanticsActions.OnLongClick].action!!.invoke()
        Snapshot.sendApplyNotifications()
        Start.settle(1000)
    }

    /** Types [text] into the first text field on screen. */
    fun type(activity: Activity, text: String) {
        nodes(activity).first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        Snapshot.sendApplyNotifications()
        Start.settle(500)
    }

    /** Waits up to 15 s for [text] to show. */
    fun awaitText(activity: Activity, text: String): Boolean {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            if (Start.texts(activity).any { text in it }) return true
            Start.settle(200)
        }
        return false
    }
}
