package app.zalretia.net

import android.app.Activity
import android.util.Log

public class AppUpdateConfirmTimeout(
    public val launchedAt: Long,
    public val activity: Activity,
) : Runnable {

    override fun run() {
        // Fires only if no newer launch replaced this one, the app has not paused since launch,
        // and progress is still Confirm. Any of these failing means the confirm screen appeared or
        // the flow moved on.
        if (AppUpdate.launchedAt == launchedAt && !AppUpdate.pausedSinceLaunch
                && AppUpdate._progress.value == AppUpdate.Progress.Confirm) {
            Log.w("AppUpdate", "confirm did not appear in 10 s")
            AppUpdate.step(activity, "UPDATE_CONFIRM_TIMEOUT")
            AppUpdate.needTap(activity, "confirm did not appear")
        }
    }
}
