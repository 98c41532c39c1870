/*
 * One state per update stage: Downloading carries percent and name, and Failed carries the text to
 * show.
 */
package app.zalretia.net

/** Узкое, явное состояние обновления. */
sealed class Progress {
    data object Idle : Progress()
    data object NeedTap : Progress()
    data class Downloading(val percent: Int, val name: String) : Progress()
    data object Verifying : Progress()
    data object Installing : Progress()
    data class Failed(val text: String) : Progress()
}
