package app.zalretia.net

import kotlin.jvm.internal.Ref

/** Cumulative received-bytes callback: counts the new bytes as excluded tunnel traffic and publishes download progress. */
internal class AppUpdateLambda11(
    @JvmField val `$last`: Ref.LongRef,
    @JvmField val `$bytes`: Long,
    @JvmField val `$title`: String
) : (Long) -> Unit {
    override fun invoke(p1: Long) {
        val last = `$last`.element
        // A value below the previous one means the counter restarted.
        val delta = if (p1 >= last) p1 - last else p1
        if (delta > 0L) {
            TunnelBytes.excluded.addAndGet(delta)
        }
        `$last`.element = p1
        // $bytes must be nonzero. Example: 512 of 2048 bytes gives 25.
        val i = (p1 * 100L / `$bytes`).toInt()
        AppUpdate._progress.value = AppUpdate.Progress.Downloading(`$title`, i)
    }
}
