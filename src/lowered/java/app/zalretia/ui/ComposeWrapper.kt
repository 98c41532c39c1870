/*
 * Holds a composable call as a (Composer, Int) -> Unit lambda and replays it with its captured
 * arguments when invoked. The target is a banner bar, an alert dialog, a context menu session
 * lambda or a lifecycle start effect, chosen by kind. Each constructor fills only its branch's
 * fields. The flags argument of invoke is ignored; the captured changed value goes through
 * updateChangedFlags instead.
 */
package app.zalretia.ui

import androidx.compose.foundation.text.contextmenu.provider.BasicTextContextMenuProvider.SessionImpl
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult
import app.zalretia.net.Content.Banner
import app.zalretia.net.Diag

/**
 * The primary constructor is private, so kind and the filled fields always agree. In that case,
 * the non-null assertions in invoke hold.
 */
private class ComposeWrapper private constructor(
    // 0 banner bar, 1 alert dialog, 2 context menu session, 3 lifecycle start effect
    private val kind: Int,
    private val banner: Banner?,
    private val onAction: ((Banner) -> Unit)?,
    private val onDismiss: (() -> Unit)?,
    private val modifier: Modifier?,
    private val properties: DialogProperties?,
    private val impl: ComposableLambdaImpl?,
    private val session: SessionImpl?,
    private val first: Any?,
    private val second: Any?,
    private val owner: LifecycleOwner?,
    private val effects: (LifecycleStartStopEffectScope.() -> LifecycleStopOrDisposeEffectResult)?,
    private val changed: Int,
) : (Composer, Int) -> Unit {

    constructor(banner: Banner, onAction: (Banner) -> Unit, onDismiss: () -> Unit, modifier: Modifier, changed: Int) :
        this(0, banner, onAction, onDismiss, modifier, null, null, null, null, null, null, null, changed)

    constructor(onDismiss: () -> Unit, modifier: Modifier, properties: DialogProperties, impl: ComposableLambdaImpl, changed: Int) :
        this(1, null, null, onDismiss, modifier, properties, impl, null, null, null, null, null, changed)

    /**
     * The session lambda's two arguments are kept untyped in first and second and are passed back
     * unchanged.
     */
    constructor(impl: ComposableLambdaImpl, session: SessionImpl, first: Any?, second: Any?, changed: Int) :
        this(2, null, null, null, null, null, impl, session, first, second, null, null, changed)

    /**
     * Kind 3 reuses first and second for the two effect keys rather than adding fields.
     */
    constructor(
        key1: Boolean?,
        key2: Any?,
        owner: LifecycleOwner,
        effects: LifecycleStartStopEffectScope.() -> LifecycleStopOrDisposeEffectResult,
        changed: Int,
    ) : this(3, null, null, null, null, null, null, null, key1, key2, owner, effects, changed)

    override fun invoke(composer: Composer, flags: Int) {
        when (kind) {
            0 -> {
                BannerBar(banner!!, onAction!!, onDismiss!!, modifier!!, composer, updateChangedFlags(changed or 1))
            }
            1 -> {
                BasicAlertDialog(onDismiss!!, modifier!!, properties!!, impl!!, composer, updateChangedFlags(changed or 1))
            }
            2 -> {
                impl!!.invoke(session!!, first, second, composer, updateChangedFlags(changed) or 1)
            }
            else -> {
                // The cast back to Boolean? holds because only the kind 3 constructor sets first,
                // and it takes key1 as Boolean?.
                Diag.LifecycleStartEffect(first as Boolean?, second, owner!!, effects!!, composer, updateChangedFlags(changed or 1))
            }
        }
    }

}
