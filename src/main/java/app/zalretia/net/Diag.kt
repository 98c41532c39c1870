package app.zalretia.net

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
}
