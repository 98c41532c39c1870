/*
 * Runs the background work MoreScreen asks for by number. Tasks 1 and 2 refresh bypass apps, task
 * 3 checks for updates, and 0 or any other value refreshes the account.
 */
package app.zalretia.ui

import android.content.Context
import app.zalretia.net.Account
import app.zalretia.net.AppUpdate
import app.zalretia.net.BypassApps

/** Work started from [MoreScreen]; the task is chosen by [task]. */
suspend fun moreScreenAction(task: Int, ctx: Context): Any? = when (task) {
    0 -> Account.refresh(ctx)
    1 -> {
        BypassApps.refreshMine(ctx)
        Unit
    }
    2 -> {
        BypassApps.refreshMine(ctx)
        Unit
    }
    3 -> AppUpdate.checkNow(ctx)
    else -> {
        Account.refresh(ctx)
        Unit
    }
}
