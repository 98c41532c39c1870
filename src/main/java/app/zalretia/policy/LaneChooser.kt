package app.zalretia.policy

/**
 * The clock and the pause the lane choice uses, with the per-network lane memory beside them;
 * tests hand in their own clock and sleep.
 */
class LaneChooser(val memory: PolicySync.Store, val now: () -> Long, val sleep: (Long) -> Unit) {
    /** The lane taken (null when none came up) and every lane tried, in order. */
    data class Pick(val lane: String?, val tried: List<String>)
}
