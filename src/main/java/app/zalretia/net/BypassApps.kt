package app.zalretia.net

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import app.zalretia.policy.Bypass
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.SortedSet
import java.util.TreeSet
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import org.json.JSONObject

// Приложения из списка «напрямую, минуя VPN»: общий список из настроек,
// плашка о новых приложениях в нём и свои запросы на добавление.
object BypassApps {

    // Плашка «N приложений теперь работают напрямую». items — пары
    // «пакет@день» → имя приложения.
    data class Note(val id: String, val text: String, val items: ArrayList<Pair<String, String>>)

    // Статус запроса для UI.
    sealed class Ask {
        data object Sent : Ask()
        data object InList : Ask()
        data object Waiting : Ask()
        data class Err(val text: String) : Ask()
    }

    // Установленное приложение с читаемым именем. label — имя из
    // PackageManager, а если его нет или оно пустое — сам пакет.
    data class Installed(val pkg: String, val label: String)

    // Свой запрос на добавление в том виде, в каком его вернул сервер.
    data class Mine(val id: Long, val pkg: String?, val name: String, val state: String, val created: Long)

    // Итоговый список: пакеты из общего списка минус невалидные,
    // остановленные и само приложение.
    fun effective(ctx: Context): SortedSet<String> {
        if (!loaded) { loaded = true; refreshNote(ctx) }   // при первом обращении обновить плашку
        return (shared(ctx)?.apps?.map { it.p } ?: emptyList())
            .filter { Bypass.validPackage(it) && !with(Bypass) { it.stopped() } && it != ctx.packageName }.toCollection(TreeSet())
    }

    // Установленные приложения для выбора: MAIN/LAUNCHER ловит только те,
    // у которых есть значок запуска. Плюс фильтры Bypass как и у effective:
    // невалидные, остановленные, само приложение. Сортировка по имени —
    // русским Collator.
    fun installed(ctx: Context): List<Installed> {
        val pm = ctx.packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        @Suppress("DEPRECATION") // старый флаг — до API 33; на 33+ берём ResolveInfoFlags
        val launch = if (Build.VERSION.SDK_INT >= 33)
            pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0))
        else pm.queryIntentActivities(intent, 0)
        val col = java.text.Collator.getInstance(Locale("ru"))
        // distinctBy keeps the first activity for each package.
        return launch.map { it.activityInfo.packageName to it }
            .distinctBy { it.first }                                  // несколько LAUNCHER-активити одного app — одна строка
            .filter { it.first != ctx.packageName && Bypass.validPackage(it.first) && !with(Bypass) { it.first.stopped() } }
            .map { (pkg, ri) ->
                val label = runCatching { ri.activityInfo.applicationInfo.loadLabel(pm).toString() }
                    .getOrDefault(pkg).trim().ifBlank { pkg }
                Installed(pkg, label)
            }
            .sortedWith { a, b -> col.compare(a.label, b.label) }
    }

    // Плашку просмотрели: её пункты добавляются к увиденным, записи старше
    // 40 дней выбрасываются, день показа запоминается, плашка снимается.
    fun noteSeen(ctx: Context) {
        // With no note, nothing is saved and note_day stays unchanged.
        val cur = _note.value ?: return
        val sp = ctx.getSharedPreferences("bypass", Context.MODE_PRIVATE)
        val seen = sp.getStringSet("seen", emptySet()) ?: emptySet()
        val keep = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
            .format(Date(System.currentTimeMillis() - 3456000000L))
        sp.edit()
            .putStringSet("seen", (seen + cur.items.map { it.first }).filter { e ->
                // по суффиксу @день отбрасываем слишком старые записи
                e.substringAfter('@').let { it >= keep }
            }.toSet())
            .putString("note_day", SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date()))
            .apply()
        _note.value = null
    }

    // Крестик на плашке: то же, что просмотр.
    fun dismissNote(ctx: Context) = noteSeen(ctx)

    // Свои запросы с сервера по device_id. Без device_id спрашивать нечего;
    // при ошибке остаётся прежний список.
    fun refreshMine(ctx: Context) {
        val id = ctx.getSharedPreferences("device", Context.MODE_PRIVATE).getString("device_id", null) ?: return
        val (code, body) = post(ctx, "/v1/devices/$id/bypass/requests/list", "{}")
        if (code != 200) { Log.i("Bypass", "mine -> $code"); return }
        runCatching {
            val a = JSONObject(body).getJSONArray("requests")
            // The list is replaced only when every entry parses. A missing "id" throws and keeps
            // the previous list.
            _mine.value = (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                Mine(
                    id = o.getLong("id"),
                    pkg = o.optString("package").takeIf { p -> p.isNotBlank() && p != "null" },
                    name = o.optString("name"),
                    state = o.optString("state"),
                    created = o.optLong("created"),
                )
            }
        }.onFailure { Log.w("Bypass", "mine: ${it.message}") }
    }

    // POST JSON с подписью устройства. code=-1 и пустое тело — ошибка связи.
    fun post(ctx: Context, path: String, json: String): Pair<Int, String> = runCatching {
        val conn = (URL("https://backend.example$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true; connectTimeout = 8000; readTimeout = 8000
            setRequestProperty("Content-Type", "application/json")
            // The signature covers the path and the same bytes written below. Both use the default
            // UTF-8 toByteArray(), so they must stay identical.
            DeviceIdentity(ctx).signedHeaders(path, json.toByteArray()).forEach { (k, v) -> setRequestProperty(k, v) }
        }
        conn.outputStream.use { it.write(json.toByteArray()) }
        try {
            val code = conn.responseCode
            // For codes of 400 and above, inputStream throws, so the body is read from
            // errorStream. That stream may be null, which gives "".
            val text = (if (code < 400) conn.inputStream else conn.errorStream)
                ?.let { s -> s.bufferedReader().readText() }.orEmpty()
            code to text
        } finally { conn.disconnect() }
    }.getOrElse {
        Log.w("Bypass", "POST $path: ${it.message}"); -1 to ""
    }

    // Свои запросы, последний ответ сервера.
    private val _mine = MutableStateFlow<List<Mine>>(emptyList())
    val mine: StateFlow<List<Mine>> = _mine

    // Плашка обновляется один раз — при первом вызове effective().
    @Volatile var loaded = false
    // Плашка «N приложений теперь работают напрямую»; снимается после
    // просмотра вызовом noteSeen().
    private val _note = MutableStateFlow<Note?>(null)
    val note: StateFlow<Note?> = _note
    // Новые приложения из общего списка без уже просмотренных. Плашка
    // показывается, если она уже есть или сегодня её ещё не показывали.
    fun refreshNote(ctx: Context) {
        val sp = ctx.getSharedPreferences("bypass", Context.MODE_PRIVATE)
        val seen = sp.getStringSet("seen", emptySet()) ?: emptySet()
        val recent = shared(ctx)?.recent ?: emptyList()
        // Просмотренное хранится как "пакет@день".
        val items = recent.filter { "${it.p}@${it.d}" !in seen }
        val cur = _note.value
        // With nothing unseen, a note already on screen is also removed.
        if (items.isEmpty()) { _note.value = null; return }
        // The comparison depends on order. The same items in the same order keep the current note
        // and its id.
        if (cur != null && cur.items.map { it.first } == items.map { "${it.p}@${it.d}" }) return // состав тот же
        // id плашки зависит от состава списка.
        val key = "bypass-" + items.joinToString(",") { "${it.p}@${it.d}" }.hashCode()
        // A new note appears at most once per calendar day after noteSeen(). A note already on
        // screen is always rebuilt with the new items.
        if (cur != null || sp.getString("note_day", null) !=
            SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())
        ) {
            // Имена без повторов, в порядке появления.
            val names = LinkedHashSet(items.map { it.n }).toList()
            val text = when (names.size) {
                1 -> Content.t("bypass.note_one", "%s теперь работает напрямую").format(names[0])
                2 -> Content.t("bypass.note_two", "%s и %s теперь работают напрямую").format(names[0], names[1])
                else -> {
                    val count = names.size
                    // For 3 or more names: 21 gives "приложение", 22 gives "приложения", 11, 12
                    // and 25 give "приложений".
                    val mod10 = count % 10
                    // русское склонение слова «приложение» по числу
                    val word = if (mod10 == 1 && count % 100 != 11) "приложение"
                    else if (mod10 in 2..4) {
                        val mod100 = count % 100
                        if (mod100 !in 12..14) "приложения" else "приложений"
                    } else "приложений"
                    Content.t("bypass.note_many", "Ещё %d %s теперь работают напрямую")
                        .format(count, word)
                }
            }
            _note.value = Note(key, text, ArrayList(items.map { "${it.p}@${it.d}" to it.n }))
        }
    }

    fun shared(ctx: Context): Bypass.Shared? {
        val sp = ctx.getSharedPreferences("bypass", Context.MODE_PRIVATE)
        val raw = sp.getString("shared", null) ?: return null
        // Unparseable JSON is treated like an absent list.
        return runCatching { Bypass.parse(Json.parseToJsonElement(raw)) }
            .getOrNull()
    }
}
