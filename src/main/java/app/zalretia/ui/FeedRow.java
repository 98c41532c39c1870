package app.zalretia.ui;

/**
 * Строка ленты с ключом строки.
 */
public abstract class FeedRow {
    /**
     * Day and thread rows prefix their keys with "day:" and "thr:". Message rows use the message
     * key unchanged.
     */
    public final String key;
    public FeedRow(String key) { this.key = key; }
}
