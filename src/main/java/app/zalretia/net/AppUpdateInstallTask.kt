/*
 * Runs one update step as a Runnable: classId 3 handles a silent installer, and every other id, 0
 * included, downloads and installs the update.
 */
package app.zalretia.net

import android.content.Context
import android.util.Log

/** Runnable whose action is selected by [classId]. */
internal class AppUpdateInstallTask(
    @JvmField val context: Context,
    @JvmField val classId: Int
) : Runnable {
    override fun run() {
        when (classId) {
            0 -> AppUpdate.downloadAndInstall(context)
            // Acts only while progress still reads Installing; if any other progress state has
            // been set since, nothing happens.
            3 -> if (AppUpdate._progress.value == AppUpdate.Progress.Installing) {
                Log.w("AppUpdate", "no answer from installer in 10 s")
                AppUpdate.step(context, "UPDATE_NO_ANSWER")
                AppUpdate.needTap(context, "installer silent")
            }
            else -> AppUpdate.downloadAndInstall(context)
        }
    }
}
