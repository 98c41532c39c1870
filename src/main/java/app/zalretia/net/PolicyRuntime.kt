package app.zalretia.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import app.zalretia.policy.Applier
import app.zalretia.policy.Bypass
import app.zalretia.policy.LaneChooser
import app.zalretia.policy.PolicySync
import app.zalretia.policy.Rules
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Pulls signed policy through `PolicySync` and applies what it carries:
 * rules, lanes, bypass, app update and content. Picks the lane per
 * network and remembers, per network, what worked and what failed.
 */
class PolicyRuntime(
    val ctx: Context,
    val applier: Applier,
    val coreVersion: () -> String, // Xray-core, version-only
    val reestablish: (String) -> Unit,
) {
    val prefs = ctx.getSharedPreferences("policy", Context.MODE_PRIVATE)
    val tag = "Policy"

    /** The signing root this build trusts, or null when it has none. */
    val root: JsonObject? by lazy {
        runCatching { Json.parseToJsonElement(ctx.assets.open("root.json").bufferedReader().use { it.readText() }).jsonObject }.getOrNull()
    }

    val identity = DeviceIdentity(ctx)
    val store = PolicyStore(this)

    /** Per-network lane memory: the lane that last worked on a network
     *  and when each lane last failed there. */
    val memory = PolicyStore(this)

    /** The lane currently carrying traffic, if any. Read across threads. */
    @Volatile var activeLane: String? = null

    /** Set while `reconfigureAfterMiss` re-decides the lane, so `tryLane`
     *  re-applies a lane even when its config is unchanged. */
    @Volatile var distrust = false

    /** Bytes the last lane probe carried; -1 before any. Sent with receipts. */
    var lastProbe = -1L

    val chooser = LaneChooser(memory, { System.currentTimeMillis() }, { Thread.sleep(it) })

    /** GET a JSON object from the policy origin; null on a non-200 answer or any failure. */
    internal fun get(path: String): JsonObject? = runCatching {
        val c = URL("https://policy.example$path").openConnection() as HttpURLConnection
        c.connectTimeout = 8000
        c.readTimeout = 8000
        try {
            if (c.responseCode != 200) null
            else Json.parseToJsonElement(c.inputStream.bufferedReader().readText()).jsonObject
        } finally { c.disconnect() }
    }.onFailure { Log.w(tag, "GET $path: ${it.message}") }.getOrNull()

    /** The facts the rules evaluate against: network type, platform, OS,
     *  a stable per-device bucket (0..999), the Moscow hour, and the lane
     *  this network last used, if any. */
    fun context(): Map<String, Rules.V> {
        val net = netType(underlying()?.second)
        val id = identity.deviceId ?: "anon"
        val digest = MessageDigest.getInstance("SHA-256").digest("policy|$id".toByteArray(Charsets.UTF_8))
        val bits = ((digest[0].toInt() and 0xff) shl 24) or ((digest[1].toInt() and 0xff) shl 16) or
            ((digest[2].toInt() and 0xff) shl 8) or (digest[3].toInt() and 0xff)
        val bucket = (bits.toLong() and 0xffffffffL) % 1000L
        val hour = Calendar.getInstance(TimeZone.getTimeZone("Europe/Moscow")).get(Calendar.HOUR_OF_DAY)
        return buildMap(8) {
            put("net.type", Rules.V.S(net))
            put("app.platform", Rules.V.S("android"))
            put("os.sdk", Rules.V.I(Build.VERSION.SDK_INT.toLong()))
            put("os.vendor", Rules.V.S(Build.MANUFACTURER.lowercase(Locale.ROOT)))
            put("device.bucket", Rules.V.I(bucket))
            put("time.hour_msk", Rules.V.I(hour.toLong()))
            prefs.getString("" + netKey(), null)?.let { put("memory.lane", Rules.V.S(it)) }
        }
    }

    /** Drops what is remembered per network. */
    fun forgetNetworks() {
        val editor = prefs.edit()
        prefs.all.keys.filter { it.startsWith("") || it.startsWith("") }.forEach { editor.remove(it) }
        editor.apply()
    }

    fun netLabel(): String {
        val net = (context()["net.type"] as? Rules.V.S)?.v ?: "none"
        if (net != "cellular") return net
        val carrier = runCatching {
            ctx.getSystemService(TelephonyManager::class.java).networkOperator
        }.getOrNull()
        return if (carrier.isNullOrBlank()) "cellular" else carrier
    }

    /** Best-effort POST, signed like every device call. */
    fun post(path: String, body: String): Int? = runCatching {
        val c = URL("https://policy.example$path").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.connectTimeout = 8000
        c.readTimeout = 8000
        c.setRequestProperty("Content-Type", "application/json")
        val bytes = body.toByteArray()
        identity.signedHeaders(path, bytes).forEach { (k, v) -> c.setRequestProperty(k, v) }
        c.outputStream.use { it.write(bytes) }
        c.responseCode.also { c.disconnect() }
    }.getOrNull()

    /** The lane plan: every lane `phase1/lanes` defines, the order the
     *  rules give (or the document's own order), and the sleeping lanes
     *  that come after it. None until both rules and lanes exist. */
    fun lanePlan(): Triple<JsonObject, List<String>, List<String>>? {
        val rulesJson = prefs.getString("rules", null) ?: return null
        val lanesJson = prefs.getString("lanes", null) ?: return null
        val lanesDoc = Json.parseToJsonElement(lanesJson).jsonObject
        val lanes = lanesDoc["lanes"]?.jsonObject ?: return null

        val evaluated =
            Rules.evaluate(Json.parseToJsonElement(rulesJson).jsonObject, context())
        val order = (evaluated.values["lane_order"] as? JsonArray)
            ?.map { (it as JsonPrimitive).content }
            ?: lanes.keys.toList()
        val sleeping = (lanesDoc["sleeping"] as? JsonArray)
            ?.map { (it as JsonPrimitive).content }
            ?: emptyList()
        return Triple(lanes,
            order.filter { it in lanes },
            sleeping.filter { it in lanes && it !in order })
    }

    /** The key of the underlying network: `cell:<operator>`, `wifi:` and
     *  the first four bytes of a SHA-256 over its gateways and DNS
     *  servers, or the bare network type otherwise. */
    fun netKey(): String {
        val underlying = underlying()
        val type = netType(underlying?.second)
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        // Default-route gateways and DNS servers, sorted, as host addresses.
        val gateways = if (type == "wifi") {
            underlying?.first?.let { cm.getLinkProperties(it) }?.let { props ->
                (props.routes.filter { route -> route.isDefaultRoute }.mapNotNull { route -> route.gateway?.hostAddress } +
                    props.dnsServers.mapNotNull { server -> server.hostAddress }).sorted().joinToString("|")
            }
        } else null
        val carrier = if (type == "cellular")
            runCatching {
                ctx.getSystemService(TelephonyManager::class.java).networkOperator
            }.getOrNull() else null
        return when (type) {
            "cellular" -> "cell:" + (carrier?.takeIf { it.isNotBlank() } ?: "unknown")
            "wifi" -> "wifi:" + (gateways?.let { joined ->
                MessageDigest.getInstance("SHA-256").digest(joined.toByteArray(Charsets.UTF_8))
                    .take(4).joinToString("") { "%02x".format(it) }
            } ?: "unknown")
            else -> type
        }
    }

    /** Decide the lane for the current network and bring it up: the lane
     *  this network last worked on first, then the plan's order with
     *  lanes that failed here in the last 30 minutes moved to the back,
     *  then the sleeping lanes. A miss is remembered and the next
     *  candidate tried; what worked is remembered for this network. */
    fun reconfigure(why: String): Applier.Outcome {
        val (lanes, order, sleeping) = lanePlan() ?: return Applier.Outcome.APPLIED
        val net = netKey()
        val tried = ArrayList<String>()
        val now = chooser.now()
        val remembered = prefs.getString("" + net, null)?.takeIf { it in order || it in sleeping }
        val (cooling, fresh) = order.filter { it != remembered }.partition { lane ->
            memory.failedAt(net, lane)?.let { now - it < 1800000L } == true
        }
        val ranked = listOfNotNull(remembered) + fresh + cooling
        val candidates = (ranked + sleeping.filter { it !in ranked }).distinct()
        var pick = LaneChooser.Pick(null, tried)
        for ((idx, lane) in candidates.withIndex()) {
            // Pause between consecutive probes only.
            if (idx > 0) chooser.sleep(1500L)
            tried.add(lane)
            if (tryLane(lanes, lane, why)) {
                prefs.edit().putString("" + net, lane).apply()
                pick = LaneChooser.Pick(lane, tried)
                break
            }
            memory.setFailedAt(net, lane, chooser.now())
        }
        Log.i(tag, "net $net ($why): ${pick.lane ?: "no lane"} after ${pick.tried}")
        val chosen = pick.lane
        return if (chosen != null) {
            activeLane = chosen
            prefs.edit().putString("lane", chosen).apply()
            Applier.Outcome.APPLIED
        } else if (applier.lastGood != null) Applier.Outcome.ROLLED_BACK
        else Applier.Outcome.ROLLBACK_FAILED
    }

    /** The watchdog's miss: remember that the active lane failed on this
     *  network, forget this network's remembered lane, and re-decide with
     *  `distrust` set so the lanes are really probed again. */
    fun reconfigureAfterMiss() {
        val net = netKey()
        activeLane?.let { memory.setFailedAt(net, it, System.currentTimeMillis()) }
        prefs.edit().remove(net).apply()
        distrust = true
        try { reconfigure("watch") } finally { distrust = false }
    }

    fun sendReceipts(receipts: List<PolicySync.Receipt>) {
        if (receipts.isEmpty()) return
        val id = identity.deviceId ?: return
        val body = buildJsonArray {
            for (g in receipts) add(buildJsonObject {
                put("target", g.target)
                g.version?.let { put("version", it.toLong()) }
                put("verdict", g.verdict)
                g.outcome?.let { put("outcome", it.name) }
                if (lastProbe >= 0) put("probe_bytes", lastProbe)
                put("core_version", coreVersion())
                put("net", netLabel())
            })
        }.toString()
        Log.i(tag, "receipts -> ${post("/v1/devices/$id/receipts", body)}")
    }

    /** Bring the first lane up. Without a plan, run one sync instead.
     *  Returns true if a lane is active. */
    fun startLanes(): Boolean {
        activeLane = null
        if (lanePlan() == null) runCatching { syncOnce() }
            .onFailure { Log.w(tag, "start sync", it) }
            else {
            val boot = reconfigure("start")
            // Report how the start went.
            runCatching {
                sendReceipts(listOf(PolicySync.Receipt(
                    "local/start:${prefs.getString("lane", null) ?: "direct"}",
                    null, "", boot)))
            }.onFailure { Log.w(tag, "start report", it) }
        }
        return activeLane != null
    }

    /** One control-plane pull through `PolicySync` under the signing root
     *  this build trusts; each accepted target is applied below. Then the
     *  receipts, the device hello and the message fetch. */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun syncOnce() {
        val rootKey = root ?: run {
            Log.w("Policy", "no root of trust in this build — sync disabled"); return
        }
        val net = PolicyStore(this)
        val apply = fun(target: String, version: Long, cohort: String, raw: JsonElement): Applier.Outcome {
            when {
                target == "common/rules" -> {
                    runCatching { Rules.evaluate(raw.jsonObject, context()) }
                        .onFailure { Log.w("Policy", "rules rejected: $it"); return Applier.Outcome.REJECTED }
                    prefs.edit().putString("rules", raw.toString()).apply()
                    // The rules just changed how every network decides.
                    forgetNetworks()
                    return reconfigure("$target@$version")
                }
                target == "phase1/lanes" -> {
                    prefs.edit().putString("lanes", raw.toString()).apply()
                    // The lanes just changed under every memory of them.
                    forgetNetworks()
                    return reconfigure("$target@$version")
                }
                target == "common/app" -> return if (AppUpdate.accept(ctx, JSONObject(raw.toString()))) Applier.Outcome.APPLIED else Applier.Outcome.REJECTED
                target == "common/content" -> return run {
                    val doc = JSONObject(raw.toString())
                    runCatching {
                        Content.validate(doc, System.currentTimeMillis() / 1000L)
                    }.onFailure { Log.w("Content", "rejected: ${it.message}"); return@run Applier.Outcome.REJECTED }
                    ctx.getSharedPreferences("content", Context.MODE_PRIVATE)
                        .edit().putString("content", doc.toString()).apply()
                    Content.apply(doc)
                    Applier.Outcome.APPLIED
                }
                target == "common/bypass" -> {
                    runCatching {
                        Bypass.parse(raw)
                        ctx.getSharedPreferences("bypass", Context.MODE_PRIVATE)
                            .edit().putString("shared", raw.toString()).apply()
                        BypassApps.refreshNote(ctx)
                    }.onFailure { Log.w("Bypass", "$target rejected: ${it.message}"); return Applier.Outcome.REJECTED }
                    // Re-establish the tunnel only when the excluded apps changed.
                    val next = BypassApps.effective(ctx)
                    if (next != LinkService.excludedPackages) {
                        LinkService.excludedPackages = next
                        reestablish("$target@$version")
                    }
                    return Applier.Outcome.APPLIED
                }
                else -> return Applier.Outcome.REJECTED
            }
        }
        val result = PolicySync({ rootKey }, net, store, apply, { System.currentTimeMillis() }).runOnce()
        Log.i(tag, "sync pointer=${result.pointer} stale=${result.stale} receipts=${result.receipts}")
        sendReceipts(result.receipts)
        // Tunnel bytes go with the hello; an empty body when they are unknown.
        val carried = runCatching { TunnelBytes.total(ctx) }.getOrNull() ?: -1L
        identity.deviceId?.let { id ->
            post("/v1/devices/$id/hello",
                if (carried >= 0) "{\"tunnel_bytes\":$carried}" else "{}")
        }
        runCatching { Content.fetchMessages(ctx) }
    }

    /** Build one lane's config and apply it. True if it was applied, or
     *  is already deployed unchanged and `distrust` is not set. */
    fun tryLane(
        lanes: JsonObject,
        laneName: String,
        why: String,
    ): Boolean {
        val entry = JSONObject(lanes[laneName].toString())
        val opts = entry.getJSONObject("options")
        val chosen = when (entry.getString("protocol")) {
            "shadowsocks" -> XrayConfig.Lane.Shadowsocks(
                host = requireNotNull(entry.getString("address")),
                port = entry.getInt("port"),
                method = requireNotNull(opts.getString("method")),
                password = requireNotNull(opts.getString("password")),
            )
            "vless" -> {
                val sec = entry.getJSONObject("securityOptions")
                XrayConfig.Lane.VlessReality(
                    host = requireNotNull(entry.getString("address")),
                    port = entry.getInt("port"),
                    uuid = requireNotNull(opts.getString("")),
                    flow = requireNotNull(opts.optString("flow", "")),
                    sni = requireNotNull(sec.getString("serverName")),
                    publicKey = requireNotNull(sec.getString("publicKey")),
                    shortId = requireNotNull(sec.optString("shortId", "")),
                    fingerprint = requireNotNull(sec.optString("fingerprint", "chrome")),
                )
            }
            else -> error("unsupported lane protocol ${entry.getString("protocol")}")
        }
        val cfg = Diag.build(chosen)
        // Already deployed and unchanged: nothing to apply unless `distrust` asks for a re-probe.
        if (!distrust && cfg == applier.lastGood) {
            Log.i(tag, "lane $laneName ($why): unchanged")
            return true
        }

        Log.i(tag, "lane $laneName ($why): applying")
        val o = applier.apply("lane/$laneName", why, cfg)
        lastProbe = o.probeBytes
        Log.i(tag, "lane $laneName ($why): ${o.outcome} ${lastProbe}")
        return o.outcome == Applier.Outcome.APPLIED
    }

    /** Try to return from the held lane to one earlier in the plan's
     *  order. At most once per 15 minutes per network, skipping lanes
     *  that failed on this network in the last 30 minutes. */
    fun tryReturn() {
        val (lanes, order, _) = lanePlan() ?: return
        val here = netKey()
        val held = prefs.getString("lane", null) ?: return
        val idx = order.indexOf(held)
        var pick: String? = null
        if (idx != 0) {
            val lastReturn = prefs.getLong("" + here, -1L).takeIf { it >= 0L }
            if (lastReturn == null || chooser.now() - lastReturn >= 900000L) {
                val ahead = if (idx >= 0) order.subList(0, idx) else order
                val now = chooser.now()
                val candidate = ahead.firstOrNull { lane ->
                    memory.failedAt(here, lane)?.let { now - it < 1800000L } != true
                }
                if (candidate != null) {
                    prefs.edit().putLong("" + here, now).apply()
                    pick = candidate
                }
            }
        }
        if (pick == null) return
        val ok = tryLane(lanes, pick, "return")
        if (ok) {
            prefs.edit().putString("" + here, pick).apply()
        } else {
            memory.setFailedAt(here, pick, chooser.now())
        }
        if (ok) {
            activeLane = pick
            prefs.edit().putString("lane", pick).apply()
        }
        Log.i(tag, "return $held -> $pick${"" + here}: ${if (ok) "" else "stayed"}")
    }

    /** The underlying network: the networks that exist, minus any VPN,
     *  that have internet, preferring a validated one. */
    fun underlying(): Pair<Network, NetworkCapabilities>? {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        return cm.allNetworks.mapNotNull { network ->
            cm.getNetworkCapabilities(network)?.let { network to it }
        }.filterNot { it.second.hasTransport(NetworkCapabilities.TRANSPORT_VPN) }
            .filter { it.second.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
            .sortedByDescending { it.second.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) }
            .firstOrNull()
    }

    companion object {
        @JvmStatic
        fun netType(caps: NetworkCapabilities?): String = when {
            caps == null -> "none"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "none"
        }
    }
}
