package app.zalretia.net

import android.content.Context
import android.util.Log
import androidx.profileinstaller.Encoding
import androidx.profileinstaller.`ProfileInstallReceiver$$ExternalSyntheticLambda0`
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
            // No core threads and at most one, with keep-alive 0, so the profile write runs on a
            // single thread made on demand that ends once idle.
            1 -> ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue<Runnable>()).execute(
                AppUpdateLambda4(`$ctx`, 2)
            )
            2 -> Encoding.writeProfile(
                `$ctx`,
                `ProfileInstallReceiver$$ExternalSyntheticLambda0`(),
                Encoding.EMPTY_DIAGNOSTICS,
                false
            )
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
