package app.zalretia.net

import android.net.VpnService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.SortedSet
import java.util.TreeSet

/**
 * The VPN service: brings the tunnel up on "start" and down on "stop", runs the engine with the
 * chosen lane, keeps policy in sync and watches the lane while the link is on.
 */
class LinkService : VpnService() {

    /** Off and Failed are the states a tap connects from (ordinals 0 and 3). */
    enum class State { Off, Connecting, On, Failed }

    companion object {
        val _state = MutableStateFlow(State.Off)

        /** The link state the UI follows; Java reads it as the static field `LinkService.state`. */
        @JvmField
        val state: StateFlow<State> = _state

        /** Apps kept out of the tunnel (the shared and the user's bypass list). */
        @Volatile
        var excludedPackages: SortedSet<String> = TreeSet()

        /**
         * Takes the sign-in result: a refusal is thrown with its message for the sign-in screen to
         * show; a pairing leaves the device id stored by [AuthApi.finish] for the engine to use.
         */
        fun setCreds(result: AuthApi.Result) {
            if (result is AuthApi.Result.Error) throw IllegalStateException(result.message)
        }
    }
}
