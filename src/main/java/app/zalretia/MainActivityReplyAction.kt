package app.zalretia

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Sends a message reply on the IO dispatcher and returns the send result.

class MainActivityReplyAction(
    private val activity: MainActivity
) : suspend (Long, String) -> Any? {
    override suspend fun invoke(id: Long, text: String): Any? {
        // Keeps the network send off the caller's thread and returns its result unchanged.
        return withContext(Dispatchers.IO, MainActivityReplySender(activity, id, text))
    }
}
