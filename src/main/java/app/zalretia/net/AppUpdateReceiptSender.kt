/*
 * Runs one of two deferred actions chosen by classId, using code together with the target and
 * detail objects. Branch 0 reports a receipt code through AppUpdate. Branch 1 delivers a failed
 * intent-sender request back to an activity result registry. Any other classId does nothing.
 */
package app.zalretia.net

import android.content.Context
import android.content.Intent
import android.content.IntentSender
import androidx.activity.result.ActivityResultRegistry

/** Runnable whose action is selected by [classId]. */
internal class AppUpdateReceiptSender(
    @JvmField val code: Int,
    @JvmField val classId: Int,
    @JvmField val target: Any?,
    @JvmField val detail: Any?
) : Runnable {
    override fun run() {
        when (classId) {
            0 -> {
                try {
                    // Any Throwable from the receipt call is caught and dropped, so run never
                    // propagates it.
                    AppUpdate.receiptCode(target as Context, code, detail as String)
                } catch (e: Throwable) {
                }
            }
            1 -> {
                // Here code is used as the request code passed to dispatchResult.
                val registry = target as ActivityResultRegistry
                val exception = detail as IntentSender.SendIntentException
                // Result code 0 is a cancellation for request code; the send exception rides
                // along as an extra.
                registry.dispatchResult(
                    code,
                    0,
                    Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                        .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", exception)
                )
            }
        }
    }
}
