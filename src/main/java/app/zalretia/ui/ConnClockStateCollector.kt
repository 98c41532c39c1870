/*
 * Keeps ConnClock.since at the moment the link entered On: set once while On, reset to 0 on any
 * other state.
 */
package app.zalretia.ui

import app.zalretia.net.LinkService
import kotlinx.coroutines.flow.FlowCollector

object ConnClockStateCollector : FlowCollector<LinkService.State> {
    override suspend fun emit(value: LinkService.State) {
        if (value == LinkService.State.On) {
            if (ConnClock.since == 0L) ConnClock.since = System.currentTimeMillis()
        } else {
            ConnClock.since = 0L
        }
    }
}
