package app.zalretia.ui;

import androidx.compose.ui.graphics.ColorKt;

/**
 * State colors shared by every screen, so on/danger/attention can't drift apart.
 */
public abstract class Signal {

    /** Not connected. */
    public static final long off = ColorKt.Color(0xFF9DAAC0L);
    /** Connecting. */
    public static final long connecting = ColorKt.Color(0xFFFFA43AL);
    /** Connected; the same green as [ok]. */
    public static final long on = ColorKt.Color(0xFF36F0A0L);
    /** Needs the user's attention. */
    public static final long attention = ColorKt.Color(0xFFFFB26BL);
    /** Success; the same green as [on]. */
    public static final long ok = ColorKt.Color(0xFF36F0A0L);
    /** Failure red. */
    public static final long danger = ColorKt.Color(0xFFFF5468L);
}
