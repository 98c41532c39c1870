package app.zalretia.ui;

/**
     * Строка-синглтон с ключом «more».
     */
    public final class FeedRow$More extends FeedRow {
        /**
         * Shared row keyed "more". The public constructor still lets other keys be built.
         */
        public static final FeedRow$More INSTANCE = new FeedRow$More("more");
        public FeedRow$More(String k) { super(k); }
    }
