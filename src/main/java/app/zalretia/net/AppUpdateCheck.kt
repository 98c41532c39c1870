package app.zalretia.net

/** Check outcome: a new version, already latest, or the check failed. */
public enum class AppUpdateCheck {
  NEW,
  LATEST,
  /**
   * Kept separate from LATEST so a failed check is not reported as up to date.
   */
  FAILED,
}
