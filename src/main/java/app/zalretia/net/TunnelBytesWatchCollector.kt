package app.zalretia.net

import android.os.Build
import android.view.View

import androidx.compose.ui.platform.MotionDurationScaleImpl
import androidx.compose.ui.platform.WeakCache

import app.zalretia.ui.ScrollMeter

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

// Flow collector whose action on each value is chosen by classId.
class TunnelBytesWatchCollector(val classId: Int, val first: Any) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) { when (classId) {
        0 -> {
            val state = value as LinkService.State
            val lock = TunnelBytes.lock
            // Shares TunnelBytes.lock with total(), so a sample and a flag change never
            // interleave.
            synchronized(lock) {
                // Fold the running interval under the old flag before it changes.
                TunnelBytes.app?.let { a -> TunnelBytes.step(a, TunnelBytes.on && !(first as Ref.BooleanRef).element); first.element = false; TunnelBytes.on = state == LinkService.State.On }
            }
        }
        // Stylus handwriting needs API 34 or higher; older devices ignore the value.
        1 -> { val view = first as WeakCache; if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) view.imm.startStylusHandwriting(view.values as View) }
        2 -> (first as MotionDurationScaleImpl)._scaleFactor = (value as Number).toFloat()
        else -> (first as ScrollMeter).moving = value as Boolean
    } }
}
