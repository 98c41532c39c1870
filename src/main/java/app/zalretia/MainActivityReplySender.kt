/*
 * Reads the device id from the private "device" preferences, then posts the trimmed text as a JSON
 * event of kind "reply" to that device's message path.
 */
package app.zalretia

import android.content.Context
import kotlinx.coroutines.CoroutineScope

// Posts a reply to a message on behalf of this device.

class MainActivityReplySender(
    private val activity: MainActivity,
    private val id: Long,
    private val text: String
) : suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(scope: CoroutineScope): Any? {
        // With no stored device_id nothing is sent, and the sign-in text from Content.t is
        // returned instead.
        val dev = activity.getSharedPreferences("device", Context.MODE_PRIVATE)
            .getString("device_id", null) ?:
            return app.zalretia.net.Content.t("err.signin", "Войдите заново.")
        return app.zalretia.net.Content.sendText(
            activity,
            "/v1/devices/$dev/messages/$id/event",
            org.json.JSONObject().put("kind", "reply").put("text", text.trim()).toString()
        )
    }
}
