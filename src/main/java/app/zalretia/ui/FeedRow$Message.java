package app.zalretia.ui;

import app.zalretia.net.Content$Msg;

/** Строка сообщения. */
public final class FeedRow$Message extends FeedRow {
        public final Content$Msg m;
        public final boolean lastInSeries;   // последнее сообщение в серии
        /**
         * The key is m.getKey(), so a null m throws NullPointerException before any field is set.
         */
        public FeedRow$Message(Content$Msg m, boolean last) { super(m.getKey()); this.m = m; this.lastInSeries = last; }
    }
