/*
 * Validates a decoded JSON bypass document and turns it into typed app and recent lists, throwing
 * IllegalArgumentException at the first violation found. parse checks the top-level object first,
 * then each app through str, validPackage and stopped, then each recent entry against the set of
 * packages already accepted. The helpers keep no state; the only shared data are the constant stop
 * families and patterns.
 */
package app.zalretia.policy

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The shared bypass list: listed apps and recently seen ones. Anything that isn't
 * schema 1 or is malformed in any part is rejected as a whole.
 */
object Bypass {

    /** Package families that may never be listed; a package matches its family or any subpackage. */
    val STOP_FAMILIES = setOf(
        "org.telegram", "org.thunderdog.challegram", "nekox.messenger",
        "com.whatsapp",
        "com.viber.voip",
        "org.thoughtcrime.securesms",
        "com.discord",
        "com.facebook.orca", "com.facebook.mlite",
        "ch.threema.app",
        "im.vector.app",
        "network.loki.messenger",
        "com.wire",
        "jp.naver.line.android",
        "com.instagram", "com.facebook.katana", "com.facebook.lite",
        "com.twitter.android",
        "com.google.android.youtube", "com.google.android.apps.youtube",
        "app.revanced.android.youtube", "com.vanced.android.youtube",
        "com.zhiliaoapp.musically", "com.ss.android.ugc.trill",
        "com.snapchat.android",
        "com.android.chrome", "com.chrome", "com.google.android.apps.chrome",
        "org.chromium", "org.mozilla", "com.yandex.browser",
        "com.sec.android.app.sbrowser", "com.opera", "com.microsoft.emmx",
        "com.brave.browser", "com.duckduckgo.mobile.android",
        "com.vivaldi.browser", "com.kiwibrowser.browser", "com.mi.globalbrowser",
        "com.huawei.browser", "com.heytap.browser",
        "org.torproject", "com.UCMobile", "com.uc.browser",
        "com.android", "com.google.android.gms", "com.google.android.gsf",
        "com.myuon",
    )

    /** A dotted package name with at least two parts, no wildcards. */
    val PKG = Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$")
    /**
     * Checks only the digit shape of a day, four-two-two digits with dashes, not whether the month
     * or day exists.
     */
    val DAY = Regex("^\\d{4}-\\d{2}-\\d{2}$")

    /**
     * p is the package and n the display name; Recent adds the day d.
     */
    data class App(val p: String, val n: String)
    data class Recent(val p: String, val n: String, val d: String)

    data class Shared(val apps: List<App>, val recent: List<Recent>)

    /**
     * Checks run in a fixed order, so the reported message is always that of the first rule
     * broken.
     */
    fun parse(element: JsonElement): Shared {
        val o = element as? JsonObject ?: return reject("bypass: object")
        // A numeric 1 and a string "1" both pass because only content is compared; the keys check
        // rejects extra keys, while apps and recent may still be absent here.
        if ((o["schema"] as? JsonPrimitive)?.content != "1" ||
            (o.keys - setOf("schema", "apps", "recent")).isNotEmpty()
        ) return reject("bypass: schema 1 with apps and recent only")
        // Measures the UTF-8 bytes of the re-serialized element, not of the original input text.
        if (element.toString().toByteArray().size > 49_152) return reject("bypass: body over 49152 bytes")

        val appsArr = o["apps"] as? JsonArray ?: return reject("bypass.apps: list")
        if (appsArr.size > 600) return reject("bypass.apps: up to 600")
        // map is inline, so a failing entry throws out of parse at once and no partial list is
        // kept.
        val apps = appsArr.map {
            val a = it as? JsonObject ?: return reject("bypass.apps[]: {p, n}")
            if (a.keys != setOf("p", "n")) return reject("bypass.apps[]: {p, n}")
            val p = str(a["p"])
            val n = str(a["n"])
            if (!validPackage(p)) return reject("bypass.apps: bad package")
            if (p.stopped()) return reject("bypass.apps: $p is on the stop-list")
            if (n.length !in 1..60) return reject("bypass.apps[$p].n: 1..60")
            App(p, n)
        }
        val packages = apps.map { it.p }
        // Comparing with the sorted set catches both order and repeats, e.g. [b.c, a.b] sorts
        // differently and [a.b, a.b] shrinks to one entry.
        if (packages != packages.toSortedSet().toList()) return reject("bypass.apps: sorted by package, no repeats")
        val pkgSet = packages.toSet()

        val rec = o["recent"]
        val recArr = when (rec) {
            // A missing recent key counts as an empty list, unlike apps, which is required.
            null -> JsonArray(emptyList())
            is JsonArray -> rec
            else -> return reject("bypass.recent: list")
        }
        if (recArr.size > 60) return reject("bypass.recent: up to 60")
        val recent = recArr.map {
            val r = it as? JsonObject ?: return reject("bypass.recent[]: {p, n, d}")
            if (r.keys != setOf("p", "n", "d")) return reject("bypass.recent[]: {p, n, d}")
            val p = str(r["p"])
            val n = str(r["n"])
            val d = str(r["d"])
            // Recent entries may repeat and are unordered, but each must name a package from apps.
            if (p !in pkgSet) return reject("bypass.recent[]: of a listed app")
            if (n.length !in 1..60 || !DAY.matches(d)) return reject("bypass.recent[]: name and day YYYY-MM-DD")
            Recent(p, n, d)
        }

        return Shared(apps, recent)
    }

    fun String.stopped(): Boolean {
        val p = trim()
        if (p == "android") return true
        // The dot keeps families exact, e.g. com.android.vending is stopped but com.androidx is
        // not.
        return STOP_FAMILIES.any { p == it || p.startsWith("$it.") }
    }

    /**
     * The length cap is checked before the regex runs.
     */
    fun validPackage(p: String) = p.length <= 150 && PKG.matches(p)

    fun str(e: JsonElement?): String {
        val prim = e as? JsonPrimitive
        // Numbers, booleans, JSON null and missing keys are all rejected, so fields must be JSON
        // strings.
        if (prim == null || !prim.isString) return reject("bypass: string expected")
        return prim.content
    }

    /**
     * Returning Nothing lets callers write return reject(...) inside any function or inline
     * lambda.
     */
    private fun reject(message: String): Nothing = throw IllegalArgumentException(message)
}
