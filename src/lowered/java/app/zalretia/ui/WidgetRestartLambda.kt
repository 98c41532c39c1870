/*
 * Re-invokes one of four composables with its captured arguments when the runtime calls it with a
 * composer and flags, choosing the target by kind. The first and third constructors fix kind at 0
 * and 3, while the middle one takes kind as a parameter. invoke then casts subject and callback to
 * the types the chosen composable expects.
 */
package app.zalretia.ui

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import app.zalretia.net.Account

/**
 * Restart lambda shared by several composables: [kind] selects which one is re-invoked
 * with the captured [subject], [flag] and [callback].
 */
class WidgetRestartLambda : Function2<Any?, Any?, Any?> {
    val kind: Int
    val subject: Any?
    val callback: Function<*>
    val flag: Boolean

    constructor(summary: Account.Summary, function: Function0<*>, z: Boolean, i: Int) {
        kind = 0
        subject = summary
        callback = function
        flag = z
    }

    /**
     * invoke treats kind 1 and kind 2 as casting subject to String or PayThread and callback to a
     * zero-argument function.
     */
    constructor(o: Any?, z: Boolean, function: Function0<*>, i: Int, kind: Int) {
        this.kind = kind
        subject = o
        flag = z
        callback = function
    }

    constructor(z: Boolean, integer: Int?, function: Function1<*, *>, i: Int) {
        kind = 3
        flag = z
        subject = integer
        callback = function
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composerArg: Any?, flags: Any?): Any? {
        val composer = composerArg as GapComposer
        when (kind) {
            0 -> {
                val summary = subject as Account.Summary
                val onClick = callback as Function0<Unit>
                WindowsKt.StatusCard(summary, onClick, flag, composer, Updater.updateChangedFlags(1))
            }
            1 -> {
                val text = subject as String
                val onClick = callback as Function0<Unit>
                LandscapeKt.Primary(text, flag, onClick, composer, Updater.updateChangedFlags(1))
            }
            2 -> {
                val thread = subject as PayThread
                val onClick = callback as Function0<Unit>
                WindowsKt.ThreadLine(thread, flag, onClick, composer, Updater.updateChangedFlags(1))
            }
            else -> {
                // Any kind other than 0, 1 or 2 lands here and expects a nullable Int subject and
                // a one-argument callback.
                val selected = subject as Int?
                val onSelect = callback as Function1<Any?, Unit>
                WindowsKt.Segmented(flag, selected, onSelect, composer, Updater.updateChangedFlags(385))
            }
        }
        return Unit
    }
}
