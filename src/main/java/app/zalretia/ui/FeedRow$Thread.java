package app.zalretia.ui;

/**
     * Строка ветки {@link PayThread}; ключ строится из номера ветки.
     */
    public final class FeedRow$Thread extends FeedRow {
        public final PayThread t;
        public final boolean open;
        public FeedRow$Thread(PayThread t, boolean open) {
            // The key depends only on t.n (n = 42 gives "thr:42"). A null t throws
            // NullPointerException.
            super("thr:" + t.n); this.t = t; this.open = open;
        }
    }
