package app.zalretia.net

import android.content.Context
import android.content.Intent
import android.content.IntentSender
import androidx.activity.result.ActivityResultRegistry
import androidx.profileinstaller.DeviceProfileWriter

/** Runnable whose action is selected by [classId]. */
internal class AppUpdateLambda10(
    @JvmField val `$tmp1`: Int,
    @JvmField val classId: Int,
    @JvmField val `$tmp0`: Any?,
    @JvmField val `$tmp2`: Any?
) : Runnable {
    override fun run() {
        when (classId) {
            0 -> {
                try {
                    // Any failure is swallowed, so this runnable never throws to its thread.
                    AppUpdate.receiptCode(`$tmp0` as Context, `$tmp1`, `$tmp2` as String)
                } catch (e: Throwable) {
                }
            }
            1 -> {
                val registry = `$tmp0` as ActivityResultRegistry
                val exception = `$tmp2` as IntentSender.SendIntentException
                // Result code 0 is a cancellation for request $tmp1; the send exception rides
                // along as an extra.
                registry.dispatchResult(
                    `$tmp1`,
                    0,
                    Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                        .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", exception)
                )
            }
        }
    }
}
