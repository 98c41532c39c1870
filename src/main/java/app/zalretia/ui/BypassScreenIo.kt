package app.zalretia.ui

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Runs the app-list work on the IO dispatcher; the result is not used by the caller.
suspend fun readAppsInBackground(context: Context) {
    // BypassApps.moreScreen runs off the main thread, and its return value is discarded.
    withContext(Dispatchers.IO) { BypassApps.moreScreen(context) }
}
