package app.zalretia.net

/** The engine's outbound choices. */
object XrayConfig {
    /** A lane: the way traffic leaves the device. */
    sealed interface Lane {
        /** Straight out, each connection checked by its owner (see [OwnerGuard]). */
        data object Direct : Lane

        /** Straight out without the owner check. */
        data object DirectNoGuard : Lane

        /** Everything dropped. */
        data object Blackhole : Lane

        /** A lane that goes nowhere, to prove the rollback. */
        data object Broken : Lane

        data class Shadowsocks(val host: String, val port: Int, val method: String, val password: String) : Lane

        data class VlessReality(
            val host: String, val port: Int, val uuid: String, val flow: String, val sni: String,
            val publicKey: String, val shortId: String, val fingerprint: String,
        ) : Lane
    }
}
