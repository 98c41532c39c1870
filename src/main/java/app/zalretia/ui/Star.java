package app.zalretia.ui;

/** One star: a position plus a radius and phase. */
public final class Star {
    public final float x;
    public final float y;
    public final float radius;
    public final float phase;

    /**
     * All four values are fixed at construction.
     */
    public Star(float x, float y, float radius, float phase) {
        this.x = x;
        this.y = y;
        this.radius = radius;
        this.phase = phase;
    }
}
