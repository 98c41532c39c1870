package app.zalretia.ui

import androidx.compose.runtime.MutableState

import app.zalretia.net.BypassApps

// ── Picking an app to ask about ──────────────

// Selects the app and clears the previous result.
internal class BypassAppPick(
    private val app: BypassApps.Installed,
    private val selected: MutableState<BypassApps.Installed?>,
    private val result: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Picking a new app also clears result, so an earlier app's result is never shown with it.
        selected.value = app
        result.value = null
    }
}
