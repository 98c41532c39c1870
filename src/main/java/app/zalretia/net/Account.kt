/*
 * Sends signed POST requests to a per-device path on the service and turns each reply into R: Ok
 * with the parsed JSON body, or Err with a phrase ready to show the user. call wraps callOnce with
 * a single retry when the server reports a replay. refresh fetches "/account", builds a Summary
 * with parse, publishes it through summary and stores the raw JSON in "account" preferences.
 * inviteCode sends its request through the same call path to "/invite".
 */
package app.zalretia.net

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/** Клиент аккаунта: подписанный POST к серверу. */
object Account {

    /**
     * Ok from callOnce carries a JSONObject, from refresh a Summary, and from inviteCode a String.
     * Err text is meant to be shown unchanged.
     */
    sealed class R {
        data class Ok(val v: Any?) : R()

        /** text — готовая русская фраза для показа пользователю. */
        data class Err(val text: String) : R()
    }

    /** Ответ «replayed» лечится одним повтором. Один повтор, не цикл. */
    fun call(context: Context, path: String, body: String): R {
        val first = callOnce(context, path, body)
        // Exactly one retry. Each callOnce builds a new DeviceIdentity and fresh signed headers,
        // so the retry is signed again rather than resent. A retry replayed again gets a phrase.
        if (first is R.Err && first.text == REPLAY) return callOnce(context, path, body)
            .let { if (it is R.Err && it.text == REPLAY) R.Err(human(it.text)) else it }
        // An Ok result, or any error other than the replay marker, is returned without a retry.
        return first
    }

    @Suppress("TooGenericExceptionCaught")
    fun callOnce(context: Context, path: String, body: String): R {
        val ident = DeviceIdentity(context)
        // Without a device id, the sign-in phrase is returned before any connection is opened.
        val id = ident.deviceId
            ?: return R.Err(
                Content.t("err.signin", "Войдите заново."),
            )
        // For example, id "abc" and path "/account" give "/v1/devices/abc/account". This exact
        // string is both signed and requested, so the two must stay identical.
        val p = "/v1/devices/$id$path"
        // The same bytes are signed and then written, so the signature covers exactly the body
        // that is sent.
        val payload = body.toByteArray(Charsets.UTF_8)

        return runCatching {
            // Any exception thrown while connecting, writing, reading or building the JSONObject
            // from a 200 body ends up in getOrElse and becomes the network phrase.
            val con = (URL("https://service.example" + p).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 8_000
                readTimeout = 8_000
                setRequestProperty("Content-Type", "application/json")
                ident.signedHeaders(p, payload).forEach {
                    setRequestProperty(it.key, it.value)
                }
            }
            // The body must be written before responseCode is read, because reading the status
            // completes the request.
            con.outputStream.use { it.write(payload) }
            try {
                val code = con.responseCode
                // Only status 200 counts as success. Every other status, including other 2xx
                // codes, takes the error branch.
                if (code == HttpURLConnection.HTTP_OK) {
                    R.Ok(
                        JSONObject(con.inputStream.bufferedReader().readText()),
                    )
                } else {
                    val err =
                        con.errorStream?.bufferedReader()?.readText().orEmpty()
                    // The marker is returned instead of a phrase so that call can recognise a
                    // replay by equality.
                    if (err.contains("replayed")) R.Err(REPLAY) else R.Err(human(err))
                }
            } finally {
                // Runs even when reading fails. The exception still reaches getOrElse afterwards.
                con.disconnect()
            }
        }.getOrElse { e ->
            Log.w("Account", "$path: ${e.message}")
            R.Err(
                Content.t(
                    "err.network",
                    "Нет связи с сервером. Попробуйте ещё раз.",
                ),
            )
        }
    }
    /**
     * Compared by equality in call and never passed through human unless the retry is replayed
     * too.
     */
    private const val REPLAY = "\u0000replay" // служит только для повтора, не для показа

    /** Тело ошибки сервера → русская фраза на экран. */
    fun human(e: String): String = when {
        "code not valid" in e ->
            Content.t(
                "err.code",
                "Код не подходит или уже использован.",
            )
        "no free seats" in e ->
            Content.t(
                "err.seats",
                "Все места в семье заняты. Освободите место или смените тариф.",
            )
        "does not allow invites" in e ->
            Content.t("err.plan_invite", "В вашем тарифе приглашать нельзя.")
        "too many open invites" in e ->
            Content.t(
                "err.invites",
                "Слишком много неиспользованных приглашений.",
            )
        "only the family owner changes the plan" in e ->
            Content.t(
                "err.owner_plan",
                "Сменить тариф может только тот, кто оплачивает семью.",
            )
        "only the family owner" in e ->
            Content.t(
                "err.owner",
                "Освобождать места может только тот, кто оплачивает.",
            )
        "no open request" in e || "no such request" in e ->
            Content.t(
                "err.pay_closed",
                "Заявка уже закрыта. Обновите экран.",
            )
        "not sold" in e ->
            Content.t("err.not_sold", "Этот тариф сейчас не продаётся.")
        else -> Content.t("err.generic", "Не получилось. Попробуйте позже.")
    }

    // ---- разбор «account» ----------------------------------------------

    data class Summary(
        val plan: String,
        val title: String,
        val seats: Int,
        val canInvite: Boolean,
        val paidUntil: Long,
        val owner: Boolean,
        val devices: List<Device>,
        val status: String, // по умолчанию active
        val daysLeft: Int,
        val offers: List<Offer>,
        val payRequest: PayRequest?, // открытая заявка, если есть
    )

    /**
     * One entry of the "devices" array. lastSeen is null when the key is absent or holds JSON
     * null.
     */
    data class Device(
        val id: String,
        val short: String,
        val me: Boolean,
        val owner: Boolean,
        val lastSeen: Long?, // может быть null
    )

    /**
     * One entry of the optional "offers" array. year is null when absent or null, and current
     * defaults to false.
     */
    data class Offer(
        val plan: String,
        val title: String,
        val seats: Int,
        val month: Int,
        val year: Int?,
        val current: Boolean,
    )

    /**
     * Built from the optional "pay_request" object. When "amount_kop" is absent, amountKop is
     * amount times 100, so an amount of 299 gives 29900.
     */
    data class PayRequest(
        val id: Long,
        val plan: String,
        val title: String,
        val period: String,
        val amount: Int,
        val saidSent: Boolean,
        val amountKop: Int,
    )

    /**
     * Null until the first successful refresh. After that it holds the latest parsed Summary.
     */
    val _summary = MutableStateFlow<Summary?>(null)
    val summary: StateFlow<Summary?> = _summary

    /**
     * On Err the result is returned at once, leaving the flow and the stored copy untouched.
     */
    fun refresh(context: Context): R {
        val r = call(context, "/account", "{}")
        if (r is R.Err) return r
        // An Ok from call carries the JSONObject built in callOnce.
        val obj = (r as R.Ok).v as JSONObject
        // parse throws on missing required keys, and refresh does not catch that, so the exception
        // reaches the caller before anything is published.
        val s = parse(obj)
        _summary.value = s
        // Последнее полученное сохраняем вместе с устройством, к которому оно относится.
        val p = context.getSharedPreferences("device", Context.MODE_PRIVATE)
        // Without a stored device id the summary is still published but not saved.
        val id = p.getString("device_id", null)
        if (id != null) {
            // saved_at is in whole seconds since the epoch.
            context.getSharedPreferences("account", Context.MODE_PRIVATE)
                .edit()
                .putString("device_id", id)
                .putString("summary", obj.toString())
                .putLong("saved_at", System.currentTimeMillis() / 1000)
                .apply()
        }
        // Unlike call, this Ok carries the Summary rather than the JSON.
        return R.Ok(s)
    }

    /** A family invite code: Err is returned unchanged, Ok carries the reply's "code" string. */
    fun inviteCode(context: Context): R =
        when (val r = call(context, "/invite", "{}")) {
            is R.Err -> r
            is R.Ok -> R.Ok((r.v as JSONObject).getString("code"))
        }

    /**
     * Keys read with get* are required and throw if missing. status, days_left, offers and
     * pay_request fall back to "active", 0, an empty list and null.
     */
    fun parse(o: JSONObject): Summary {
        val arr = o.getJSONArray("devices")
        return Summary(
            plan = o.getString("plan"),
            title = o.getString("title"),
            seats = o.getInt("seats"),
            canInvite = o.getBoolean("can_invite"),
            paidUntil = o.getLong("paid_until"),
            owner = o.getBoolean("owner"),
            devices = (0 until arr.length()).map { i ->
                val d = arr.getJSONObject(i)
                // isNull is true for both a missing key and an explicit null, so either gives a
                // null lastSeen.
                Device(
                    id = d.getString("id"),
                    short = d.getString("short"),
                    me = d.getBoolean("me"),
                    owner = d.getBoolean("owner"),
                    lastSeen = if (d.isNull("last_seen")) null else d.getLong("last_seen"),
                )
            },
            status = o.optString("status", "active"),
            daysLeft = o.optInt("days_left", 0),
            offers = o.optJSONArray("offers")?.let { a ->
                (0 until a.length()).map { i ->
                    val d = a.getJSONObject(i)
                    // month and seats are required per offer. Only year may be null.
                    Offer(
                        plan = d.getString("plan"),
                        title = d.getString("title"),
                        seats = d.getInt("seats"),
                        month = d.getInt("month"),
                        year = if (d.isNull("year")) null else d.getInt("year"),
                        current = d.optBoolean("current"),
                    )
                }
            }.orEmpty(),
            payRequest = o.optJSONObject("pay_request")?.let {
                // amountKop reads "amount" again for its fallback, so a request without "amount"
                // fails even if "amount_kop" is present.
                PayRequest(
                    id = it.getLong("id"),
                    plan = it.getString("plan"),
                    title = it.getString("title"),
                    period = it.getString("period"),
                    amount = it.getInt("amount"),
                    saidSent = it.optBoolean("said_sent"),
                    amountKop = it.optInt("amount_kop", it.getInt("amount") * 100),
                )
            },
        )
    }
}
