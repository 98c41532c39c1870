/*
 * Runs one of sixteen coroutine bodies, picked by kind: kinds 0 through 14 plus a fallback for any
 * other value. They include a periodic link-sync loop that shuts the service down when an update
 * is required, and Compose helpers for animation, frame ticking, trackpad scrolling, text
 * classification, sessions, recomposition and scroll capture. Other branches run account or auth
 * calls on Dispatchers.IO and write the outcome into MutableState holders. The fallback shares a
 * Flow into a StateFlowImpl, and for subscription-driven starts it maps each command through a new
 * kind-14 instance. The constructor fields are only read; all mutable state lives in the objects
 * passed in.
 */
package app.zalretia.net

import android.content.Context
import android.graphics.Rect
import android.util.Log
import android.view.ScrollCaptureSession
import android.view.textclassifier.TextClassifier
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.animation.core.`InfiniteTransition$run$1$1$3`
import androidx.compose.foundation.gestures.TrackpadScrollingLogic
import androidx.compose.foundation.layout.`Arrangement$$ExternalSyntheticLambda0`
import androidx.compose.foundation.text.`CoreTextFieldKt$$ExternalSyntheticLambda8`
import androidx.compose.foundation.text.selection.PlatformSelectionBehaviorsImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.`Recomposer$join$2`
import androidx.compose.runtime.`Recomposer$runRecomposeAndApplyChanges$2`
import androidx.compose.runtime.monotonicFrameClock
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.SessionMutex
import androidx.compose.ui.graphics.toAndroidRect
import androidx.compose.ui.platform.AndroidFontResourceLoader
import androidx.compose.ui.platform.MotionDurationScaleImpl
import androidx.compose.ui.platform.`WindowRecomposer_androidKt$createLifecycleAwareWindowRecomposer$2`
import androidx.compose.ui.scrollcapture.ComposeScrollCaptureCallback
import androidx.compose.ui.unit.IntRect
import androidx.lifecycle.LifecycleOwner
import app.zalretia.MainActivityOnCreate1911
import app.zalretia.policy.Applier
import app.zalretia.ui.ConnClockStart1
import app.zalretia.ui.WindowsKtFamilyScreenIo2
import app.zalretia.ui.WindowsKtRenewScreenIo1R1
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingCommand
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StartedWhileSubscribed
import kotlinx.coroutines.flow.`StartedWhileSubscribed$command$1`
import kotlinx.coroutines.flow.StateFlowImpl
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.internal.ChannelFlowTransformLatest
import kotlinx.coroutines.flow.internal.NO_VALUE
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Consumer
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import kotlin.text.`Regex$$ExternalSyntheticLambda1`

/**
 * Runs one of several coroutine bodies picked by kind, and each branch reads its own inputs from
 * receiver, data, arg0 and arg1. Passing the wrong types for a given kind fails with
 * ClassCastException.
 */
class LinkServiceSuspendLambdas(
    private val kind: Int,
    private val receiver: Any?,
    private val data: Any?,
    private val arg0: Any?,
    private val arg1: Any?,
) : suspend (Any?) -> Any? {

    /**
     * The incoming argument is passed straight through, and only some branches read it: kinds 2, 3
     * and 6 treat it as the CoroutineScope, and kind 14 treats it as the SharingCommand.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(arg: Any?): Any? = run(arg)

    @Suppress("UNCHECKED_CAST")
    private suspend fun run(arg: Any?): Any? {
        // The result of the matching branch is returned as-is; most branches yield Unit, while
        // kinds 2 and 4 can yield null and kinds 5 and 6 return their inner call's result.
        return when (kind) {
            0 -> {
                val service = receiver as LinkService
                // The state is read again before every pass, so the loop ends at the first check
                // after the state leaves On.
                while (LinkService._state.value == LinkService.State.On) {
                    // A failed sync is only logged, so one bad pass does not end the loop; the
                    // lock keeps a sync from overlapping other work that takes applyLock.
                    runCatching {
                        service.applyLock.withLock { service.runtime.syncOnce() }
                    }.exceptionOrNull()?.let { Log.w("Link", "sync", it) }
                    val offer = AppUpdate.offer.value
                    // Only an offer flagged as required ends the loop; a null offer or an optional
                    // one lets syncing continue.
                    if (offer != null && offer.required) {
                        Log.i("Link", "kill-switch: below min_supported, tearing down")
                        service.shutdown()
                        // Leaves the loop at once after shutdown instead of waiting for the next
                        // state check.
                        break
                    }
                    // next sync after 0.8..1.2 of 15 minutes
                    delay(((Random.nextDouble() * 0.4 + 0.8) * 900000.0).toLong())
                }
                Unit
            }
            1 -> {
                val animatable = data as Animatable<Any?, AnimationVector>
                // If the value already equals the target, the branch skips both the animation and
                // the callback.
                if (arg1 == animatable.targetValue) return Unit
                // The spec is read from the state at call time, so a later change to the spec
                // affects only the next run.
                animatable.animateTo(arg1, (receiver as MutableState<AnimationSpec<Any?>>).value)
                (arg0 as MutableState<((Any?) -> Unit)?>).value?.invoke(animatable.value)
                Unit
            }
            2 -> {
                val scope = arg as CoroutineScope
                val durationScale = Ref.FloatRef()
                durationScale.element = 1.0f
                // Each pass builds a fresh onFrame that shares the same durationScale ref, so the
                // check after the frame sees the value the ref holds once the frame has run.
                while (true) {
                    val onFrame = `CoreTextFieldKt$$ExternalSyntheticLambda8`(
                        receiver as MutableState<*>, arg0 as InfiniteTransition, durationScale, scope, 2,
                    )
                    // When the context carries this element, the branch calls m() and returns null
                    // without waiting for any frame.
                    if (coroutineContext[AndroidFontResourceLoader.`$$INSTANCE`] != null) {
                        `Arrangement$$ExternalSyntheticLambda0`.m()
                        return null
                    }
                    coroutineContext.monotonicFrameClock.withFrameNanos(onFrame)
                    // paused animations wait until the scale becomes non-zero again
                    if (durationScale.element == 0.0f) {
                        // Suspends until the snapshot flow yields a value that passes the
                        // predicate, then resumes frame ticking.
                        snapshotFlow(AppUpdateLambda(2, scope)).first(`InfiniteTransition$run$1$1$3`(2, null))
                    }
                }
                Unit
            }
            3 -> {
                val logic = arg0 as TrackpadScrollingLogic
                val scope = arg as CoroutineScope
                try {
                    // receive suspends until a delta arrives, and activity is checked again only
                    // after each dispatch.
                    while (scope.coroutineContext.isActive) {
                        val scrollingLogic = logic.scrollingLogic
                        val delta = logic.channel.receive() as TrackpadScrollingLogic.TrackpadScrollDelta
                        logic.dispatchTrackpadScroll(scrollingLogic, delta)
                    }
                } finally {
                    // Runs on normal exit, cancellation or failure, so the job field never keeps
                    // pointing at this finished loop.
                    logic.receivingPanEventsJob = null
                }
                Unit
            }
            4 -> {
                // The value of coroutineScope is discarded; this branch always yields null once
                // the scope completes.
                coroutineScope(LinkServiceOnNetChanged1(arg, data, receiver, arg0, 5))
                null
            }
            5 -> {
                val impl = receiver as PlatformSelectionBehaviorsImpl
                // The mutex makes concurrent callers reuse one live session instead of each
                // creating its own.
                val textClassifier = impl.mutex.withLock {
                    val current = impl.textClassificationSession
                    if (current != null && !current.isDestroyed) {
                        current
                    } else {
                        // Creation gets at most 300 ms; on timeout the classifier is null and is
                        // passed on as null.
                        withTimeoutOrNull(300L, WindowsKtRenewScreenIo1R1(impl, 1)) as TextClassifier?
                    }
                }
                // The second step gets at most 200 ms and returns null on timeout, so one call
                // waits about 500 ms at most, plus any wait for the mutex.
                withTimeoutOrNull(200L, LinkServiceConnect1(textClassifier, arg1, 14))
            }
            6 -> {
                val reference = receiver as AtomicReference<Any?>
                val scope = arg as CoroutineScope
                // The session pairs this coroutine's job with the value built by data from the
                // same scope.
                val session = SessionMutex.Session(
                    scope.coroutineContext.job, (data as (CoroutineScope) -> Any?)(scope),
                )
                // The swap publishes the new session before the old one is stopped, so any later
                // caller cancels this one.
                val previous = reference.getAndSet(session) as SessionMutex.Session?
                if (previous != null) {
                    val job = previous.job
                    job.cancel()
                    // join waits until the previous holder has fully finished before arg0 runs on
                    // the new value.
                    job.join()
                }
                try {
                    return (arg0 as suspend (Any?) -> Any?)(session.value)
                } finally {
                    // release only if no newer session has taken the slot
                    while (!reference.compareAndSet(session, null) && reference.get() == session) {
                    }
                }
            }
            7 -> {
                val observer = arg1 as `WindowRecomposer_androidKt$createLifecycleAwareWindowRecomposer$2`
                val owner = arg0 as LifecycleOwner
                val recomposer = receiver as Recomposer
                val durationScale = data as MotionDurationScaleImpl?
                if (durationScale != null) {
                    // The scale object is given a scope built from the recomposer's effect
                    // context.
                    durationScale.coroutineScope = CoroutineScope(recomposer.effectCoroutineContext)
                }
                try {
                    val applyChanges = `Recomposer$runRecomposeAndApplyChanges$2`(recomposer, null)
                    // The outer frame clock is captured before withContext installs
                    // broadcastFrameClock under the same context key, since inside the block it
                    // would resolve to the broadcast clock.
                    val frameClock = coroutineContext.monotonicFrameClock
                    withContext(
                        recomposer.broadcastFrameClock,
                        LinkServiceOnNetChanged1(recomposer, applyChanges, frameClock, null, 6),
                    )
                } finally {
                    // The observer is removed whether the recompose loop ends normally, is
                    // cancelled or throws.
                    owner.lifecycle.removeObserver(observer)
                }
                Unit
            }
            8 -> {
                val callback = data as ComposeScrollCaptureCallback
                val session = receiver as ScrollCaptureSession
                val rect = arg0 as Rect
                // The Android Rect is copied into an IntRect with the same four edges; the
                // returned rect is converted back before it is handed to the consumer.
                val captured = callback.onScrollCaptureImageRequest(
                    session, IntRect(rect.left, rect.top, rect.right, rect.bottom),
                )
                (arg1 as Consumer<Rect>).accept(captured.toAndroidRect())
                Unit
            }
            9 -> {
                val result = withContext(
                    Dispatchers.IO, WindowsKtFamilyScreenIo2(receiver as () -> Any?, 1),
                ) as AuthApi.Result
                (arg0 as MutableState<Boolean>).value = false
                when (result) {
                    is AuthApi.Result.Ok -> (data as () -> Unit)()
                    is AuthApi.Result.Error -> (arg1 as MutableState<String?>).value = result.message
                }
                Unit
            }
            10 -> {
                val state = arg1 as MutableState<Pair<String, Boolean>>
                // The request is built from the Context and the String in arg0 and runs on the IO
                // dispatcher.
                val request = `Regex$$ExternalSyntheticLambda1`(27, receiver as Context, arg0 as String)
                val r = withContext(Dispatchers.IO, WindowsKtFamilyScreenIo2(request, 0)) as Account.R
                // On success the state gets Content.t's result for "more.freed" paired with true;
                // on failure it gets r.text paired with false.
                val pair = when (r) {
                    is Account.R.Ok -> Pair(
                        Content.t(
                            "more.freed",
                            "\u041c\u0435\u0441\u0442\u043e \u043e\u0441\u0432\u043e\u0431\u043e\u0436\u0434\u0435\u043d\u043e.",
                        ),
                        true,
                    )
                    is Account.R.Err -> Pair(r.text, false)
                }
                // Text and flag are written as one Pair, so readers see both change together.
                state.value = pair
                Unit
            }
            11 -> {
                val r = withContext(
                    Dispatchers.IO, WindowsKtFamilyScreenIo2(receiver as () -> Any?, 2),
                ) as Account.R
                val s = when (r) {
                    is Account.R.Ok -> data as String
                    is Account.R.Err -> r.text
                }
                (arg0 as MutableState<String>).value = s
                (arg1 as MutableState<Boolean>).value = false
                Unit
            }
            12 -> {
                val state = arg0 as MutableState<String>
                val r = withContext(
                    Dispatchers.IO, MainActivityOnCreate1911(receiver as Context, state, 7),
                ) as Account.R
                val s = when (r) {
                    is Account.R.Ok -> {
                        // On success the input is cleared and data is called before the
                        // confirmation text is built.
                        state.value = ""
                        (data as () -> Unit)()
                        Content.t(
                            "more.paid",
                            "\u0413\u043e\u0442\u043e\u0432\u043e, \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0430 \u043f\u0440\u043e\u0434\u043b\u0435\u043d\u0430.",
                        )
                    }
                    is Account.R.Err -> r.text
                }
                (arg1 as MutableState<String>).value = s
                Unit
            }
            13 -> {
                // Same shape as kind 11, but the IO call is built by WindowsKtRenewScreenIo1R1
                // from receiver.
                val r = withContext(Dispatchers.IO, WindowsKtRenewScreenIo1R1(receiver, 0)) as Account.R
                val s = when (r) {
                    is Account.R.Ok -> data as String
                    is Account.R.Err -> r.text
                }
                (arg0 as MutableState<String>).value = s
                (arg1 as MutableState<Boolean>).value = false
                Unit
            }
            14 -> {
                val impl = receiver as StateFlowImpl<Any?>
                when (arg as SharingCommand) {
                    // START collects upstream into the StateFlowImpl until mapLatest cancels it
                    // for the next command.
                    SharingCommand.START -> (data as Flow<Any?>).collect(impl)
                    // STOP does nothing here; the collection begun by START stops because
                    // mapLatest cancels the previous body.
                    SharingCommand.STOP -> Unit
                    SharingCommand.STOP_AND_RESET_REPLAY_CACHE -> {
                        if (arg0 === NO_VALUE) {
                            throw UnsupportedOperationException("MutableStateFlow.resetReplayCache is not supported")
                        }
                        // A null expected state makes the update unconditional, so the value is
                        // reset to arg0.
                        impl.updateState(null, arg0)
                    }
                }
                Unit
            }
            else -> {
                val flow = receiver as Flow<Any?>
                val impl = arg0 as StateFlowImpl<Any?>
                val started = data as SharingStarted
                // Eagerly collects at once and never looks at subscriber counts.
                if (started == SharingStarted.Eagerly) {
                    flow.collect(impl)
                    return Unit
                }
                if (started != SharingStarted.Lazily) {
                    // Commands come from the WhileSubscribed policy applied to the live
                    // subscription count.
                    val commands = ChannelFlowTransformLatest(
                        `StartedWhileSubscribed$command$1`(started as StartedWhileSubscribed, null),
                        impl.subscriptionCount,
                        EmptyCoroutineContext,
                        -2,
                        BufferOverflow.SUSPEND,
                    )
                    Applier(commands, `Recomposer$join$2`(2, null, 1))
                        .distinctUntilChanged()
                        .distinctUntilChanged()
                        .mapLatest(LinkServiceSuspendLambdas(14, impl, flow, arg1, null))
                        .buffer(0)
                        .collect()
                    return Unit
                }
                // lazily: start collecting once the first subscriber appears
                impl.subscriptionCount.first(ConnClockStart1(2))
                // After the first subscriber, collection runs until cancelled, even if subscribers
                // later leave.
                flow.collect(impl)
                Unit
            }
        }
    }
}
