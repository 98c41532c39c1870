package app.zalretia.net

import kotlin.jvm.internal.Ref

/** Cumulative received-bytes callback: counts the new bytes as excluded tunnel traffic and publishes download progress. */
internal class AppUpdateDownloadProgress(
    @JvmField val lastBytes: Ref.LongRef,
    @JvmField val total: Long,
    @JvmField val title: String
) : (Long) -> Unit {
    override fun invoke(received: Long) {
        val last = lastBytes.element
        // A value below the previous one means the counter restarted.
        val delta = if (received >= last) received - last else received
        if (delta > 0L) {
            TunnelBytes.excluded.addAndGet(delta)
        }
        lastBytes.element = received
        // total must be nonzero. Example: 512 of 2048 bytes gives 25.
        val i = (received * 100L / total).toInt()
        AppUpdate._progress.value = AppUpdate.Progress.Downloading(title, i)
    }
}
