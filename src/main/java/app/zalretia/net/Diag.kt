package app.zalretia.net

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import zenratix.Zenratix

/** Helpers the link and the update share: the engine config of a lane, downloads and reports. */
object Diag {
    /**
     * The engine config for [lane]: the TUN inbound, the lane's outbound tagged [Zenratix.GuardAllow]
     * and, unless the lane skips the owner check, a drop outbound tagged [Zenratix.GuardDeny] for the
     * connections the guard refuses.
     */
    fun build(lane: XrayConfig.Lane): String {
        val out: JsonObject = when (lane) {
            XrayConfig.Lane.Direct, XrayConfig.Lane.DirectNoGuard -> buildJsonObject { put("protocol", "freedom") }
            XrayConfig.Lane.Blackhole -> buildJsonObject { put("protocol", "blackhole") }
            XrayConfig.Lane.Broken -> buildJsonObject {
                put("protocol", "freedom")
                putJsonObject("settings") { put("redirect", "0.0.0.0:0") }
            }
            is XrayConfig.Lane.Shadowsocks -> buildJsonObject {
                put("protocol", "shadowsocks")
                putJsonObject("settings") {
                    putJsonArray("servers") {
                        add(buildJsonObject {
                            put("address", lane.host); put("port", lane.port)
                            put("method", lane.method); put("password", lane.password)
                        })
                    }
                }
            }
            is XrayConfig.Lane.VlessReality -> buildJsonObject {
                put("protocol", "vless")
                putJsonObject("settings") {
                    putJsonArray("vnext") {
                        add(buildJsonObject {
                            put("address", lane.host); put("port", lane.port)
                            putJsonArray("users") {
                                add(buildJsonObject { put("id", lane.uuid); put("flow", lane.flow); put("encryption", "none") })
                            }
                        })
                    }
                }
                putJsonObject("streamSettings") {
                    put("network", "tcp"); put("security", "reality")
                    putJsonObject("realitySettings") {
                        put("serverName", lane.sni); put("publicKey", lane.publicKey)
                        put("shortId", lane.shortId); put("fingerprint", lane.fingerprint)
                    }
                }
            }
        }
        val guarded = lane != XrayConfig.Lane.DirectNoGuard
        return buildJsonObject {
            putJsonArray("inbounds") { add(buildJsonObject { put("tag", "tun"); put("protocol", "tun") }) }
            putJsonArray("outbounds") {
                add(JsonObject(out + ("tag" to kotlinx.serialization.json.JsonPrimitive(Zenratix.GuardAllow))))
                if (guarded) add(buildJsonObject { put("tag", Zenratix.GuardDeny); put("protocol", "blackhole") })
            }
            putJsonObject("routing") { put("guard", guarded) }
        }.toString()
    }

    /**
     * One download attempt of [url] into [file], resuming from the bytes already there with a range
     * request. Reports the bytes held so far to [onProgress] and stops when [cancelled]. True when
     * the file has reached [size]; errors are thrown for the caller to log and retry.
     */
    fun part(url: String, file: File, size: Long, onProgress: (Long) -> Unit, cancelled: () -> Boolean): Boolean {
        val have = if (file.exists()) file.length() else 0L
        if (have >= size) return have == size
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        if (have > 0) conn.setRequestProperty("Range", "bytes=$have-")
        try {
            val code = conn.responseCode
            // 206 continues the partial file; a plain 200 sends the whole file, so it starts over.
            val append = when (code) {
                206 -> true
                200 -> false
                else -> throw java.io.IOException("HTTP $code")
            }
            var total = if (append) have else 0L
            conn.inputStream.use { input ->
                FileOutputStream(file, append).use { out ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        if (cancelled()) return false
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        total += n
                        onProgress(total)
                    }
                }
            }
            return file.length() == size
        } finally {
            conn.disconnect()
        }
    }

    /**
     * One diagnostic report to the update server: a receipt naming why the update fell back to
     * asking for a tap. Best effort; without a device id nothing is sent.
     */
    fun report(ctx: Context, reason: String) {
        val identity = DeviceIdentity(ctx)
        val id = identity.deviceId ?: return
        val body = buildJsonArray {
            add(buildJsonObject {
                put("target", "local/update")
                put("verdict", "ok")
                put("outcome", "UPDATE_NEED_TAP")
                put("reason", reason)
                put("core_version", "0.32")
            })
        }.toString().toByteArray(Charsets.UTF_8)
        runCatching {
            val path = "/v1/devices/$id/receipts"
            val conn = URL("https://updates.example$path").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.setRequestProperty("Content-Type", "application/json")
            // The signature covers the path and these exact body bytes.
            for ((n, v) in identity.signedHeaders(path, body)) conn.setRequestProperty(n, v)
            conn.outputStream.use { it.write(body) }
            conn.responseCode
            conn.disconnect()
        }
    }
}
