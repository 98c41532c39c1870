package app.zalretia.policy

/**
 * Puts an engine config in force and keeps it only if traffic flows: [load] hands the config to the
 * engine (throwing when the engine refuses it) and [probe] counts the bytes a test download carried
 * through the tunnel. A config that carries nothing is rolled back to the last good one.
 */
class Applier(val load: (String) -> Unit, val probe: () -> Long) {
    enum class Outcome { APPLIED, REJECTED, ROLLED_BACK, ROLLBACK_FAILED }

    data class Result(val outcome: Outcome, val probeBytes: Long)

    /** The last config that carried traffic; null before any. */
    @Volatile
    var lastGood: String? = null

    fun apply(target: String, why: String, cfg: String): Result {
        if (runCatching { load(cfg) }.isFailure) return Result(Outcome.REJECTED, 0L)
        val bytes = runCatching(probe).getOrDefault(0L)
        if (bytes > 0L) {
            lastGood = cfg
            return Result(Outcome.APPLIED, bytes)
        }
        val good = lastGood ?: return Result(Outcome.ROLLBACK_FAILED, bytes)
        return Result(if (runCatching { load(good) }.isSuccess) Outcome.ROLLED_BACK else Outcome.ROLLBACK_FAILED, bytes)
    }
}
