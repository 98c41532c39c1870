package app.zalretia.ui

/** Start time of the current connection, set when the link goes On and reset to 0 otherwise. */
object ConnClock {
    /**
     * Volatile, so a reader on another thread sees the latest write; 0 means no running
     * connection.
     */
    @Volatile var since = 0L
    var started = false
}
