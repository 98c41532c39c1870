package app.zalretia

import kotlinx.coroutines.CoroutineScope

// Background work picked by classId: 0 refreshes the account and checks for an
// app update, 1 and 2 fetch messages. Failures are caught; 0 and 2 return them
// as a Result.

class MainActivityStartupTask(
    private val activity: MainActivity,
    private val classId: Int
) : suspend (CoroutineScope) -> Any? {

    override suspend fun invoke(scope: CoroutineScope): Any? = when (classId) {
    0 -> {
        val ctx = activity
        runCatching { app.zalretia.net.Account.refresh(ctx) }
        // A failed account refresh does not stop the update check. Only the check's Result is
        // returned.
        runCatching { app.zalretia.net.AppUpdate.checkNow(ctx) }
    }
    1 -> {
        runCatching { app.zalretia.net.Content.fetchMessages(activity) }
        // Discards the fetch Result, unlike id 2.
        Unit
    }
    else -> runCatching { app.zalretia.net.Content.fetchMessages(activity) }
}
}
