package app.zalretia.ui;

/** Состояние соединения. */
public enum Conn {
    /**
     * Declaration order gives ordinals 0, 1, 2; reordering changes ordinal() and compareTo.
     */
    Off,
    Connecting,
    On
}
