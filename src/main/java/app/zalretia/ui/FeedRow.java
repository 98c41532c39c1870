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

    /** Разделитель дней. */
    public static final class Day extends FeedRow {
        public final String label;
        /**
         * The key comes from dayKey, not label, so two days with the same label still get distinct
         * keys ("day:" + dayKey).
         */
        public Day(String label, String dayKey) { super("day:" + dayKey); this.label = label; }
    }

    /** Строка сообщения. */
    public static final class Message extends FeedRow {
        public final app.zalretia.net.Content.Msg msg;
        public final boolean lastInSeries;   // последнее сообщение в серии
        /**
         * The key is m.getKey(), so a null m throws NullPointerException before any field is set.
         */
        public Message(app.zalretia.net.Content.Msg m, boolean last) { super(m.getKey()); this.msg = m; this.lastInSeries = last; }
    }

    /**
     * Строка-синглтон с ключом «more».
     */
    public static final class More extends FeedRow {
        /**
         * Shared row keyed "more". The public constructor still lets other keys be built.
         */
        public static final More INSTANCE = new More("more");
        public More(String k) { super(k); }
    }

    /**
     * Строка ветки {@link PayThread}; ключ строится из номера ветки.
     */
    public static final class Thread extends FeedRow {
        public final PayThread thread;
        public final boolean open;
        public Thread(PayThread t, boolean open) {
            // The key depends only on t.n (n = 42 gives "thr:42"). A null t throws
            // NullPointerException.
            super("thr:" + t.n); this.thread = t; this.open = open;
        }
    }
}
