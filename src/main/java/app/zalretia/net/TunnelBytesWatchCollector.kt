package app.zalretia.net

import app.zalretia.ui.ScrollMeter

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

// Flow collector whose action on each value is chosen by classId.
class TunnelBytesWatchCollector(val classId: Int, val first: Any) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) { when (classId) {
        0 -> {
            val state = value as LinkService.State
            // Shares TunnelBytes.lock with total(), so a sample and a flag change never
            // interleave.
            synchronized(TunnelBytes.lock) {
                // Fold the running interval under the old flag before it changes.
                TunnelBytes.app?.let { a -> val flag = first as Ref.BooleanRef; TunnelBytes.step(a, TunnelBytes.on && !flag.element); flag.element = false; TunnelBytes.on = state == LinkService.State.On }
            }
        }
        else -> (first as ScrollMeter).moving = value as Boolean
    } }
}
