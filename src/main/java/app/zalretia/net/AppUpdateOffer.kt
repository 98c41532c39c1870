package app.zalretia.net

/** The offer for the next build. */
public data class AppUpdateOffer(
  val code: Int,
  val name: String,
  val sha256: String,
  val cert: String,
  val size: Long,
  val urls: ArrayList<String>,
  val notes: String?,
  val required: Boolean,
  val manualUrl: String?,
) {
  /**
   * Lists every field, urls and notes included, in the same form as the data class default.
   */
  override fun toString(): String =
    "Offer(code=$code, name=$name, sha256=$sha256, cert=$cert, size=$size, urls=$urls, notes=$notes, " +
      "required=$required, manualUrl=$manualUrl)"
}
