package app.zalretia.net

import android.content.Context
import android.util.Log
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** Runnable whose action is selected by the second constructor argument. */
internal class AppUpdateLambda4(
    @JvmField val `$ctx`: Context,
    @JvmField val `$tmp0`: Int
) : Runnable {
    override fun run() {
        when (`$tmp0`) {
            0 -> AppUpdate.downloadAndInstall(`$ctx`)
            // Only acts if the state is still Installing; any other state means the installer
            // already answered.
            3 -> if (AppUpdate._progress.value == AppUpdate.Progress.Installing) {
                Log.w("AppUpdate", "no answer from installer in 10 s")
                AppUpdate.step(`$ctx`, "UPDATE_NO_ANSWER")
                AppUpdate.needTap(`$ctx`, "installer silent")
            }
            else -> AppUpdate.downloadAndInstall(`$ctx`)
        }
    }
}
