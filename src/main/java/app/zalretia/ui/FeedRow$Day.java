package app.zalretia.ui;

/** Разделитель дней. */
public final class FeedRow$Day extends FeedRow {
        public final String label;
        /**
         * The key comes from dayKey, not label, so two days with the same label still get distinct
         * keys ("day:" + dayKey).
         */
        public FeedRow$Day(String label, String dayKey) { super("day:" + dayKey); this.label = label; }
    }
