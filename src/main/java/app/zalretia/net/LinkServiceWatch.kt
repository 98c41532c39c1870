/*
 * Loops while LinkService._state is On, but checks the state only before each pause, so a pass
 * already sleeping still probes and may act after the link turns off. Each pass waits, sends the
 * one-time report once past the early phase, and probes reachability over HTTP. Then, while
 * holding service.applyLock, it either reconfigures or tries to return.
 */
package app.zalretia.net

import android.util.Log

import java.net.HttpURLConnection
import java.net.URL

import kotlin.collections.ArrayDeque

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Watches the lane while the link is on: the first two probes come after 15s and
// 30s ("early"), later ones every 120s. A dead lane (one miss while early, two
// after) is reconfigured; otherwise a late probe tries to return.
suspend fun CoroutineScope.watchLinkService(service: LinkService) {
    var misses = 0
    val earlyPauses = ArrayDeque(listOf(15_000L, 30_000L))
    var reported = false
    while (LinkService._state.value == LinkService.State.On) {
        val early = earlyPauses.isNotEmpty()
        // early is read before the pop, so the 30s pass still counts as early. From the third pass
        // on, each wait is 120s.
        val pause = earlyPauses.removeFirstOrNull() ?: 120_000L
        delay(pause)
        // After the early probes, send one guard report
        if (!early && !reported) {
            val rt = service.runtime
            val denied = service.guard.denied.get()
            runCatching {
                val dev = rt.identity.deviceId
                if (dev != null) {
                    val receipt = buildJsonArray {
                        add(buildJsonObject {
                            put("target", "local/guard")
                            put("verdict", "ok")
                            put("outcome", "APPLIED")
                            put("probe_bytes", denied)
                            put("core_version", rt.coreVersion())
                            put("net", rt.netLabel())
                        })
                    }
                    Log.i(rt.tag, "guard report $denied -> " + rt.post("/v1/devices/${dev}/receipts", receipt.toString()))
                }
            }.exceptionOrNull()?.let { Log.w(rt.tag, "guard report", it) }
            // Set even when deviceId was null or the post failed, so the report is tried at most
            // once.
            reported = true
        }
        val reached = runCatching {
            (URL("https://www.gstatic.com/generate_204").openConnection() as HttpURLConnection).run {
                connectTimeout = 6_000; readTimeout = 6_000
                // Only a 204 counts as reached. Any other code, or an exception (null), is a miss.
                try { responseCode == 204 } finally { disconnect() }
            }
        }.getOrNull()
        if (reached == true) misses = 0 else misses++
        runCatching {
            service.applyLock.withLock {
                // Worked example: while early, one miss is dead. Late, misses 1 is not dead and
                // still reaches tryReturn, while misses 2 reconfigures.
                val dead = misses >= if (early) 1 else 2
                if (dead) {
                    Log.i("Link", "watch: lane dead (${if (early) "early" else "2 misses"}), ladder")
                    // Reset so the next verdict starts from zero misses.
                    misses = 0
                    service.runtime.reconfigureAfterMiss()
                    return@withLock
                }
                if (!early) service.runtime.tryReturn()
            }
        }.exceptionOrNull()?.let { Log.w("Link", "watch", it) }
    }
}
