package app.zalretia.net

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * The operator's content channel: the UI dictionary, help entries, the banner and the chat
 * conversation, all fetched over signed POSTs.
 */
object Content {

    data class Help(val id: String, val title: String, val body: String)

    data class Banner(
        val id: String,
        val text: String,
        val important: Boolean,
        val until: Long,
        val buttonLabel: String?,
        val action: String?,
    )

    /** Allowed banner button actions (the part before ':'). */
    val ACTIONS = setOf("help", "update", "renew", "chat")

    private val _banner = MutableStateFlow<Banner?>(null)
    val banner: StateFlow<Banner?> = _banner

    private val _help = MutableStateFlow<List<Help>>(emptyList())
    val help: StateFlow<List<Help>> = _help

    /** Operator-supplied UI strings by key, used through [t]. */
    private val _dict = MutableStateFlow<Map<String, String>>(emptyMap())

    /** A dictionary string by key, or the given fallback when the dictionary lacks it. */
    fun t(key: String, fallback: String): String = _dict.value[key] ?: fallback

    /** Set true when the last [signedPostOnce] was rejected as a replay. */
    @Volatile
    var lastReplay: Boolean = false
        private set

    /** One chat line; [mine] marks the device's own messages. */
    data class Msg(val id: Long, val text: String, val at: Long, val read: Boolean, val mine: Boolean) {
        /**
         * Both sides can use the same numeric id, so the prefix keeps the keys distinct.
         */
        val key: String get() = "${if (mine) "me" else "us"}:$id"
    }

    /** The conversation, both sides. */
    val _messages = MutableStateFlow<List<Msg>>(emptyList())
    val messages: StateFlow<List<Msg>> = _messages

    /**
     * Fields are replaced in order. A malformed help or banner entry throws after the dictionary
     * is already replaced.
     */
    fun apply(response: JSONObject) {
        // An absent dictionary clears the current one.
        _dict.value = response.optJSONObject("dictionary")?.let { dict ->
            val map = mutableMapOf<String, String>()
            val keys = dict.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                map[k] = dict.getString(k)
            }
            map
        } ?: emptyMap()
        val helpArr = response.optJSONArray("help") ?: JSONArray()
        _help.value = (0 until helpArr.length()).map { i ->
            val h = helpArr.getJSONObject(i)
            Help(h.getString("id"), h.getString("title"), h.getString("body"))
        }
        _banner.value = response.optJSONObject("banner")?.let { b ->
            val btn = b.optJSONObject("button")
            Banner(
                id = b.getString("id"),
                text = b.getString("text"),
                important = b.optString("level") == "important",
                until = b.getLong("until"),
                buttonLabel = btn?.getString("label"),
                action = btn?.getString("action"),
            )
        }
    }

    /**
     * Reports an event on one chat message. A successful "read" marks the operator's message
     * read locally; a successful "reply" refreshes the conversation.
     */
    fun event(context: Context, messageId: Long, kind: String, text: String?) {
        // With no device_id, nothing is sent and messages stay unchanged.
        val deviceId = context.getSharedPreferences("device", Context.MODE_PRIVATE)
            .getString("device_id", null) ?: return // not activated yet — nothing to report
        val payload = JSONObject().put("kind", kind)
        if (text != null) payload.put("text", text)
        val body = payload.toString()
        val path = "/v1/devices/$deviceId/messages/$messageId/event"
        // One retry with identical bytes and a fresh nonce when the first attempt was a replay.
        var ok = signedPostOnce(context, path, body) != null
        // A second attempt is made only when the first was refused as a replay. Other failures are
        // not retried.
        if (!ok && lastReplay) ok = signedPostOnce(context, path, body) != null
        if (ok && kind == "read") {
            // Only operator messages are marked read, never the device's own messages with the
            // same id.
            _messages.value = _messages.value.map { m ->
                if (!m.mine && m.id == messageId) Msg(m.id, m.text, m.at, true, m.mine) else m
            }
        }
        if (ok && kind == "reply") runCatching { fetchMessages(context) }
    }

    /** The `feed` version sent with every messages poll. */
    private const val FEED = 2

    /** Fetches the whole conversation, stores it in the "content" preferences and publishes it. */
    fun fetchMessages(context: Context) {
        val deviceId = context.getSharedPreferences("device", Context.MODE_PRIVATE)
            .getString("device_id", null) ?: return
        val body = "{\"feed\":$FEED}"
        val reply = signedPostOnce(context, "/v1/devices/$deviceId/messages", body)
            ?: (if (lastReplay) signedPostOnce(context, "/v1/devices/$deviceId/messages", body) else null)
            ?: return
        // This throws when "messages" is absent, so callers wrap fetchMessages in runCatching.
        val arr = JSONObject(reply).getJSONArray("messages")
        context.getSharedPreferences("content", Context.MODE_PRIVATE).edit().putString("messages", arr.toString()).apply()
        _messages.value = parseMessages(arr)
    }

    fun parseMessages(arr: JSONArray): List<Msg> =
        (0 until arr.length()).map { i ->
            val m = arr.getJSONObject(i)
            // A missing "read" counts as unread. Any "from" other than "me" counts as the
            // operator.
            Msg(m.getLong("id"), m.getString("text"), m.getLong("at"), m.optBoolean("read"), m.optString("from") == "me")
        }

    /**
     * Sends one message over the signed route [path]. Returns null on success, else the
     * user-facing line explaining the refusal. Success refreshes the conversation.
     */
    fun sendText(context: Context, path: String, body: String): String? {
        val (code, err) = runCatching {
            val identity = DeviceIdentity(context)
            val url = URL("https://server.example$path")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; doOutput = true; connectTimeout = 8000; readTimeout = 8000
                setRequestProperty("Content-Type", "application/json")
                val bytes = body.toByteArray(Charsets.UTF_8)
                // Headers are signed over the exact bytes written below. They must be set before
                // outputStream opens the connection, because HttpURLConnection refuses request
                // properties after connecting.
                for ((h, v) in identity.signedHeaders(path, bytes)) setRequestProperty(h, v)
                outputStream.use { it.write(bytes) }
            }
            try {
                val c = conn.responseCode
                // Only an error response has a body read here. A missing errorStream gives "",
                // which no regex matches.
                val e = if (c >= 400) conn.errorStream?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty() else ""
                c to e
            } finally {
                conn.disconnect()
            }
        }.getOrElse { Log.w("Content", "send: ${it.message}"); -1 to "" }
        // An error body may say when the mute ends ("muted until <unix seconds>").
        val until = Regex("muted until (\\d+)").find(err)?.groupValues?.get(1)?.toLongOrNull()
        return when {
            code == 200 -> {
                runCatching { fetchMessages(context) }
                null
            }
            // This branch must stay ahead of the plain 429 branch, or the mute time would never be
            // shown.
            code == 429 && until != null ->
                t("msg.muted", "Вы написали много сообщений подряд. Следующее можно отправить в %s. Мы всё прочитаем и ответим здесь.")
                    .replace("%s", SimpleDateFormat("HH:mm", Locale("ru")).format(Date(until * 1000)))
            code == 429 ->
                t("msg.too_many", "Вы написали много сообщений подряд. Мы уже читаем — ответим здесь.")
            code == -1 ->
                t("err.network", "Нет связи с сервером. Попробуйте ещё раз.")
            else ->
                t("err.generic", "Не получилось. Попробуйте позже.")
        }
    }

    /** One signed POST. Returns the response body on 200, else null; sets [lastReplay] when a
     *  422 body mentions "replayed" so a caller can retry once with a fresh nonce. */
    fun signedPostOnce(context: Context, path: String, body: String): String? {
        // Cleared on every attempt so a flag left by an earlier call never triggers a retry in a
        // later one. Only a 422 whose body contains "replayed" sets it again.
        lastReplay = false
        return runCatching {
            val identity = DeviceIdentity(context)
            val url = URL("https://server.example$path")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 8000
                readTimeout = 8000
                setRequestProperty("Content-Type", "application/json")
                val bytes = body.toByteArray(Charsets.UTF_8)
                for ((h, v) in identity.signedHeaders(path, bytes)) setRequestProperty(h, v)
                outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            try {
                if (conn.responseCode == 200) conn.inputStream.bufferedReader(Charsets.UTF_8).readText()
                else {
                    if (conn.responseCode == 422) {
                        val err = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty()
                        lastReplay = err.contains("replayed")
                    }
                    null
                }
            } finally {
                conn.disconnect()
            }
        }.getOrElse {
            Log.w("Content", "POST $path: ${it.message}")
            null
        }
    }

    /** Rejects the whole document on the first violation. */
    fun validate(doc: JSONObject, nowUnix: Long) {
        // optInt returns 0 for a missing schema, so a document without one is rejected.
        if (doc.optInt("schema") != 1) throw IllegalArgumentException("schema")
        val ids = mutableSetOf<String>()
        val help = doc.optJSONArray("help")
        if (help != null) {
            for (i in 0 until help.length()) {
                if (!ids.add(help.getJSONObject(i).getString("id"))) throw IllegalArgumentException("help id")
            }
        }
        doc.optJSONObject("banner")?.let { b ->
            val until = b.getLong("until")
            // The banner must end strictly after nowUnix and at most MAX_BANNER_SECONDS later:
            // with nowUnix 1000, until 1001 through 2593000 pass, and until 1000 fails.
            if (until <= nowUnix || until > nowUnix + MAX_BANNER_SECONDS) throw IllegalArgumentException("banner.until")
            // A missing level counts as "info". apply treats every level but "important" as not
            // important.
            if (b.optString("level", "info") !in setOf("info", "important")) throw IllegalArgumentException("banner.level")
            val text = b.getString("text")
            if (text.length !in 1..MAX_TEXT) throw IllegalArgumentException("banner.text")
            b.optJSONObject("button")?.let { btn ->
                // The action target ("help:<id>" → "<id>") must be a help entry of this same
                // document. Matched on the full target, not a prefix.
                val action = btn.getString("action")
                val mode = action.substringBefore(':')
                if (mode !in ACTIONS) throw IllegalArgumentException("banner.button.action")
                // This check reads ids, so the help loop above must run first. The target after
                // the first ':' must equal a help id of this document.
                if (action.startsWith("help:") && action.substringAfter(':') !in ids) throw IllegalArgumentException("banner help id")
            }
        }
    }

    private const val MAX_TEXT = 300
    /**
     * 30 days: 30 × 24 × 60 × 60 = 2592000 seconds.
     */
    private const val MAX_BANNER_SECONDS = 30L * 24 * 60 * 60
}
