package app.zalretia.ui

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.util.Log
import app.zalretia.net.BypassApps
import app.zalretia.net.BypassApps.Ask
import app.zalretia.net.BypassApps.Installed
import app.zalretia.net.Content
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

// Runs the app-list work on the IO dispatcher; the result is not used by the caller.
suspend fun readAppsInBackground(context: Context) {
    // BypassApps.refreshMine runs off the main thread, and its return value is discarded.
    withContext(Dispatchers.IO) { BypassApps.refreshMine(context) }
}

/** The launchable apps for the picker, read off the main thread; any failure gives an empty list. */
suspend fun loadInstalledApps(ctx: Context): List<Installed> = withContext(Dispatchers.IO) {
    runCatching { BypassApps.installed(ctx) }.getOrDefault(emptyList())
}

/**
 * Asks for [a] to be added to the shared list and turns the answer into the sheet's result. A
 * package starting with "?" (a name typed by hand) is not sent; the request then carries only the
 * name, trimmed and capped at 200 characters.
 */
suspend fun sendRequest(a: Installed, ctx: Context): Ask = withContext(Dispatchers.IO) {
    val pkg = a.pkg.takeUnless { it.startsWith("?") }
    val id = ctx.getSharedPreferences("device", Context.MODE_PRIVATE).getString("device_id", null)
        ?: return@withContext Ask.Err(Content.t("err.signin", "Войдите заново."))
    val json = JSONObject().put("name", a.label.trim().take(200))
    if (pkg != null) json.put("package", pkg)
    val (code, body) = BypassApps.post(ctx, "/v1/devices/$id/bypass/requests", json.toString())
    Log.i("Bypass", "ask $pkg -> $code")
    when (code) {
        // A "waiting" state wins over in_list. A body that is not JSON still counts as Sent.
        200 -> {
            val answer = runCatching { JSONObject(body) }.getOrNull()
            if (answer?.optString("state") == "waiting") Ask.Waiting
            else if (answer != null && answer.optBoolean("in_list")) Ask.InList else Ask.Sent
        }
        // Without a "muted until <seconds>" in the body, the day's limit of requests was reached.
        429 -> {
            val until = Regex("muted until (\\d+)").find(body)?.groupValues?.get(1)?.toLongOrNull()
            if (until == null) Ask.Err(Content.t("bypass.limit", "Сегодня просьб уже три. Если срочно — напишите нам в «Сообщения»."))
            else Ask.Err(
                Content.t("msg.muted", "Вы написали много сообщений подряд. Следующее можно отправить в %s. Мы всё прочитаем и ответим здесь.")
                    .replace("%s", SimpleDateFormat("HH:mm", Locale("ru")).format(Date(until * 1000L))),
            )
        }
        404, 405 -> Ask.Err(Content.t("bypass.old_server", "Пока не получилось. Напишите нам в «Сообщения» — добавим вручную."))
        -1 -> Ask.Err(Content.t("err.network", "Нет связи с сервером. Попробуйте ещё раз."))
        else -> Ask.Err(Content.t("err.generic", "Не получилось. Попробуйте позже."))
    }
}
