package app.zalretia.net

import android.content.Context
import android.net.TrafficStats

import app.zalretia.ui.ConnClockStart

import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// Cumulative tunnel bytes, kept in preferences as the last raw UID counter
// and a running total.
object TunnelBytes {
    private const val PREFS = "tunnel_bytes"
    private const val LAST = "last_raw"
    private const val TOTAL = "total"

    val lock = Any()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    @Volatile var app: Context? = null
    var on = false

    // Bytes to leave out of the next collected delta.
    val excluded = AtomicLong(0L)

    fun total(app: Context): Long {
        // The first call stores the application context and starts the background worker
        val started = synchronized(lock) {
            // Only the first caller under the lock sees app as null, so the worker is launched
            // once.
            if (this.app != null) false
            else {
                this.app = app.applicationContext
                true
            }
        }
        if (started) scope.launch(block = ConnClockStart(2, null, 1) as suspend CoroutineScope.() -> Unit)
        return synchronized(lock) { step(app.applicationContext, on) }
    }

    fun step(app: Context, collecting: Boolean): Long {
        val uid = android.os.Process.myUid()
        val rx = TrafficStats.getUidRxBytes(uid)
        val tx = TrafficStats.getUidTxBytes(uid)
        // Returns before consuming excluded, so excluded bytes carry over to a supported sample.
        if (rx == -1L || tx == -1L) return -1 // UID stats unsupported
        val raw = rx + tx
        // Consumed on every sample that is read, including the first and non-collecting ones,
        // where it is dropped.
        val excl = excluded.getAndSet(0L)
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // First sight: store the baseline only.
        if (!prefs.contains(LAST)) {
            prefs.edit().putLong(LAST, raw).putLong(TOTAL, 0L).apply()
            return 0L
        }
        val last = prefs.getLong(LAST, 0L)
        var total = prefs.getLong(TOTAL, 0L)
        // Only collecting samples add to the total; the baseline always advances.
        if (collecting) {
            // A counter below the baseline was reset: count it from zero.
            // Excluded bytes come off the delta, floored at 0.
            val delta = (if (raw >= last) raw - last else raw) - excl
            total += if (delta >= 0L) delta else 0L
        }
        // apply() writes asynchronously; callers hold lock, which keeps read and write in order.
        prefs.edit().putLong(LAST, raw).putLong(TOTAL, total).apply()
        return total
    }
}
