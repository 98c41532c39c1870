/*
 * Runs one of four UI actions as a plain no-argument callback: checkout, bypass request,
 * ask-dialog reset or sync. Each public constructor fixes kind and fills only the fields that
 * action reads, leaving the rest null. This is why the non-null assertions in invoke hold only for
 * the matching kind. Checkout, bypass and sync launch suspend calls in the given scope, while the
 * reset branch changes Compose state at once on the calling thread.
 */
package app.zalretia.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.zalretia.net.Account.Offer
import app.zalretia.net.BypassApps.Ask
import app.zalretia.net.BypassApps.Installed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The primary constructor is private, so kind always comes from one of the four constructors below
 * and always matches the fields they set.
 */
private class ActionBundle private constructor(
    // 0 checkout, 1 bypass request, 2 reset of the ask dialog, 3 sync
    private val kind: Int,
    private val offer: Offer?,
    private val mode: String?,
    private val scope: CoroutineScope?,
    private val context: Context?,
    private val onDone: (() -> Unit)?,
    private val inst: Installed?,
    private val link: MutableState<Boolean>?,
    private val status: MutableState<Boolean>?,
    private val ask: MutableState<Ask?>?,
    private val selected: MutableState<Installed?>?,
    private val locked: MutableState<Boolean>?,
    private val path: MutableState<String>?,
    private val error: MutableState<String>?,
) : () -> Unit {

    /**
     * Reset action, kind 2. It takes no scope or context because it only writes the given states.
     */
    constructor(
        ask: MutableState<Ask?>,
        selected: MutableState<Installed?>,
        locked: MutableState<Boolean>,
        path: MutableState<String>,
        error: MutableState<String>,
    ) : this(2, null, null, null, null, null, null, null, null, ask, selected, locked, path, error)

    constructor(offer: Offer, mode: String, scope: CoroutineScope, context: Context, link: MutableState<Boolean>) :
        this(0, offer, mode, scope, context, null, null, link, null, null, null, null, null, null)

    constructor(inst: Installed, scope: CoroutineScope, link: MutableState<Boolean>, context: Context, status: MutableState<Boolean>) :
        this(1, null, null, scope, context, null, inst, link, status, null, null, null, null, null)

    constructor(scope: CoroutineScope, onDone: () -> Unit, context: Context, link: MutableState<Boolean>, status: MutableState<Boolean>) :
        this(3, null, null, scope, context, onDone, null, link, status, null, null, null, null, null)

    override fun invoke() {
        when (kind) {
            0 -> {
                // Only the plan is taken from the offer. It is read before launching, so the
                // coroutine captures that value.
                val plan = offer!!.plan
                scope!!.launch { checkout(context!!, plan, mode!!, link!!) }
            }
            1 -> {
                // Link is raised before the coroutine starts, so it is already true when addBypass
                // receives the same state object.
                link!!.value = true
                scope!!.launch { addBypass(context!!, inst!!, status!!, link) }
            }
            2 -> {
                // This is captured before ask is cleared. After clearing, all three checks would
                // be false.
                val sending = ask!!.value is Ask.Sent
                        || ask.value is Ask.InList
                        || ask.value is Ask.Waiting
                // The sending flag above was taken first, because both selected and ask are
                // cleared here unconditionally.
                selected!!.value = null
                ask.value = null
                // For example, if ask was Sent, locked becomes false and path and error become
                // empty. If ask was null or any other state, only selected and ask were cleared.
                if (sending) {
                    locked!!.value = false
                    path!!.value = ""
                    error!!.value = ""
                }
            }
            else -> scope!!.launch { sync(onDone!!, context!!, link!!, status!!) }
        }
    }

}
