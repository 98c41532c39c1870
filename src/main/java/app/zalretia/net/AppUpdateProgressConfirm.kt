package app.zalretia.net

/** Waiting for the user to confirm the install. */
public object AppUpdateProgressConfirm : AppUpdate.Progress() {
  /**
   * Equality by type makes any instance equal to Confirm, which the progress == checks rely on.
   */
  override fun equals(other: Any?): Boolean = this === other || other is AppUpdateProgressConfirm

  /**
   * A fixed hash keeps hashCode consistent with the type-based equals.
   */
  override fun hashCode(): Int = -1636822547

  override fun toString(): String = "Confirm"
}
