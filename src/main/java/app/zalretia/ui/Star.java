package app.zalretia.ui;

/** One star: a position plus a period and phase. */
public final class Star {
    public final float x;
    public final float y;
    public final float period;
    public final float phase;

    /**
     * All four values are fixed at construction.
     */
    public Star(float x, float y, float period, float phase) {
        this.x = x;
        this.y = y;
        this.period = period;
        this.phase = phase;
    }
}
