package app.zalretia.ui

import androidx.compose.ui.graphics.Color

/**
 * State colors shared by every screen, so on/danger/attention can't drift apart.
 */
object Signal {

    /** Not connected. */
    val off = Color(0xFF9DAAC0)
    /** Connecting. */
    val connecting = Color(0xFFFFA43A)
    /** Connected; the same green as [ok]. */
    val on = Color(0xFF36F0A0)
    /** Needs the user's attention. */
    val attention = Color(0xFFFFB26B)
    /** Success; the same green as [on]. */
    val ok = Color(0xFF36F0A0)
    /** Failure red. */
    val danger = Color(0xFFFF5468)
}
