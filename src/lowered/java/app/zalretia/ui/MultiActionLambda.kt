/*
 * Holds up to four untyped captured values and a classId, and on invoke casts them back for one of
 * the actions described on the class. The first constructor fixes classId at 2 and stores its
 * arguments out of order: pendingInstall in fourth, discarding in second and adding in third,
 * matching the casts in the else branch. The second constructor stores values by position, so
 * callers must pass them in the order that the chosen branch casts them.
 */
package app.zalretia.ui

import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.ArcSplineKt
import androidx.compose.animation.core.InfiniteRepeatableSpec
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.TargetBasedAnimation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.PlatformHapticFeedback
import app.zalretia.net.Account
import app.zalretia.net.BypassApps

/** Action chosen by [classId]: 0 confirms with haptics, clears a state and reports
 *  a device id; 1 restarts an infinite-transition animation when its bounds
 *  change; otherwise clears the pending install, leaves the adding mode, or
 *  calls the stored callback. */
class MultiActionLambda : Function0<Any?> {
    /**
     * Any value other than 0 or 1 runs the else branch, so 2 and every higher value behave alike.
     */
    val classId: Int
    val first: Any?
    val second: Any?
    val third: Any?
    val fourth: Any?

    constructor(onAdd: Function0<Unit>?, pendingInstall: MutableState<Any?>?, discarding: MutableState<Any?>?, adding: MutableState<Any?>?) : super() {
        this.classId = 2
        this.first = onAdd
        this.fourth = pendingInstall
        this.second = discarding
        this.third = adding
    }

    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, classId: Int) : super() {
        this.classId = classId
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
    }

    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                val feedback = first as HapticFeedback
                val onDevice = second as Function1<Any?, Any?>
                val device = third as Account.Device
                val state = fourth as MutableState<Any?>
                (feedback as PlatformHapticFeedback).performHapticFeedback_CdsT49E(16)
                // The state is cleared before onDevice is called, so the callback already sees it
                // as null.
                state.value = null
                onDevice.invoke(device.id)
            }

            1 -> {
                val initial = first as Float
                val state = second as InfiniteTransition.TransitionAnimationState<Float, AnimationVector1D>
                val target = third as Float
                val spec = fourth as InfiniteRepeatableSpec<Float>
                // The animation is rebuilt only when the start or end value changed. For example,
                // initial 0f and target 1f against a state already at 0f to 1f leave it running
                // untouched. Otherwise a new TargetBasedAnimation is installed, the owning
                // transition is flagged to refresh its children, and the state is set to start on
                // the next frame.
                if (initial != state.initialValue || target != state.targetValue) {
                    state.initialValue = initial
                    state.targetValue = target
                    state.animation = TargetBasedAnimation(spec, ArcSplineKt.FloatToVector, initial, target, null)
                    state.`this$0`.`refreshChildNeeded$delegate`.value = true
                    state.isFinished = false
                    state.startOnTheNextFrame = true
                }
            }

            else -> {
                val onAdd = first as Function0<*>
                val pendingInstall = fourth as MutableState<Any?>
                val discarding = second as MutableState<Any?>
                val adding = third as MutableState<Any?>
                // The checks run in priority order. A pending install is dismissed first, which
                // clears discarding as well. Otherwise an active adding mode is turned off, and
                // onAdd runs only when neither applies, so one call undoes at most one level.
                if (pendingInstall.value as BypassApps.Installed? != null) {
                    pendingInstall.value = null
                    discarding.value = null
                } else if (adding.value as Boolean) {
                    adding.value = false
                } else {
                    onAdd.invoke()
                }
            }
        }
        return Unit
    }
}
