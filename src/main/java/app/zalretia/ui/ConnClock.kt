package app.zalretia.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Start time of the current connection, set when the link goes On and reset to 0 otherwise. */
object ConnClock {
    /**
     * Volatile, so a reader on another thread sees the latest write; 0 means no running
     * connection.
     */
    @Volatile var since = 0L
    var started = false

    /** Follows the link state for the rest of the process; a second call does nothing. */
    fun start() {
        if (started) return
        started = true
        CoroutineScope(Dispatchers.Default).launch(block = ConnClockStart(2, null, 0) as suspend CoroutineScope.() -> Unit)
    }
}
