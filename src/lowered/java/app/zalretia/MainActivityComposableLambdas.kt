/*
 * Holds many three-argument callbacks in one class. The constructor's classId picks which branch
 * of invoke runs, and captured carries the single value that branch needs, cast back to its
 * expected type on entry. Several branches are composable bodies that take a GapComposer as the
 * second argument and read remembered slots in a fixed order. Others apply a selection request,
 * react to a pointer change, launch background work, forward an error, or release a mutex or
 * semaphore. Arguments are cast without checks, so wrong types for a given classId throw
 * ClassCastException.
 */
package app.zalretia

import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.text.HandleState
import androidx.compose.foundation.text.`LongPressTextDragObserverKt$$ExternalSyntheticLambda0`
import androidx.compose.foundation.text.`TextFieldPointerModifier_commonKt$$ExternalSyntheticLambda1`
import androidx.compose.foundation.text.`TextFieldPressGestureFilterKt$tapPressTextFieldModifier$1$2$1`
import androidx.compose.foundation.text.input.internal.CoreTextFieldSemanticsModifierNode
import androidx.compose.foundation.text.selection.SelectionAdjustment
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.foundation.text.selection.`TextFieldSelectionManager_androidKt$$ExternalSyntheticLambda6`
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.SuspendingPointerInputFilterKt
import androidx.compose.ui.platform.CompositionLocalsKt
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.lifecycleScope
import app.zalretia.net.Content
import app.zalretia.ui.BypassScreenKt
import app.zalretia.ui.LandGeoExternalSyntheticLambda0
import app.zalretia.ui.WindowsKt
import app.zalretia.ui.WindowsKtExternalSyntheticLambda13
import kotlin.text.`Regex$$ExternalSyntheticLambda1`
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.MutexImpl
import kotlinx.coroutines.sync.SemaphoreAndMutexImpl

// Several three-argument lambdas sharing one class; classId selects the body.
class MainActivityComposableLambdas(
    val classId: Int,
    val captured: Any?,
) : Function3<Any?, Any?, Any?, Any?> {

    /**
     * Builds the classId 11 variant around the mutex; the owner argument is not kept.
     */
    constructor(mutex: MutexImpl, owner: MutexImpl.CancellableContinuationWithOwner) : this(11, mutex)

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        // Sentinel that rememberedValue returns for a slot with nothing stored yet; each
        // composable branch compares against it to decide whether to create and store a value.
        val empty = Composer.Empty
        when (classId) {
            0 -> {
                // Starts a coroutine on the IO dispatcher in the activity's lifecycle scope,
                // passing the time and both strings, the second of which may be null. invoke
                // returns at once, and the coroutine is cancelled along with that scope.
                val activity = captured as MainActivity
                val time = p1 as Long
                val first = p2 as String
                val second = p3 as String?
                activity.lifecycleScope.launch(
                    Dispatchers.IO,
                    block = MainActivity.`$onCreate$1$8$1$1`(activity, time, first, second, null)
                        as suspend CoroutineScope.() -> Unit
                )
                return Unit
            }

            1 -> {
                val observer = captured as `LongPressTextDragObserverKt$$ExternalSyntheticLambda0`
                // Only the pointer change is used: its position starts the observer's f$0 with no
                // selection adjustment, and the first and third arguments are ignored.
                val change = p2 as PointerInputChange
                observer.`f$0`.onStart(change.position, SelectionAdjustment.None)
                return Unit
            }

            2 -> {
                val onTap = captured as `TextFieldPointerModifier_commonKt$$ExternalSyntheticLambda1`
                val composer = p2 as GapComposer
                // Remembered slots are read in a fixed order: scope, press state, dispose
                // callback, then handler. On each recomposition every read must meet the value
                // stored for it the previous time, so reordering them would hand a value to the
                // wrong cast.
                composer.startReplaceGroup(-102778667)
                var scope = composer.rememberedValue()
                if (scope === empty) {
                    scope = Updater.createCompositionCoroutineScope(composer)
                    composer.updateRememberedValue(scope)
                }
                val coroutineScope = scope as CoroutineScope
                var pressed = composer.rememberedValue()
                if (pressed === empty) {
                    pressed = Updater.`mutableStateOf$default`(null)
                    composer.updateRememberedValue(pressed)
                }
                val pressState = pressed as MutableState<*>
                // Wrapping onTap in state lets the handler read the latest callback without being
                // rebuilt whenever a new lambda instance arrives.
                val currentOnTap = Updater.rememberUpdatedState(onTap, composer)
                val disposeChanged = composer.changed(null as Any?)
                var onDispose = composer.rememberedValue()
                // The changed(null) check compares a constant null key, so after the first
                // composition only the empty sentinel could trigger creation here.
                if (disposeChanged || onDispose === empty) {
                    onDispose = MainActivityLambda28(pressState, 4)
                    composer.updateRememberedValue(onDispose)
                }
                Updater.DisposableEffect(null, onDispose as Function1<*, *>, composer)
                val keysChanged = composer.changedInstance(coroutineScope) or
                    composer.changed(null as Any?) or
                    composer.changed(currentOnTap)
                var handler = composer.rememberedValue()
                // The pointer handler is rebuilt only when the coroutine scope instance or the
                // onTap state holder changes; otherwise the stored handler is reused for
                // pointerInput.
                if (keysChanged || handler === empty) {
                    handler = `TextFieldPressGestureFilterKt$tapPressTextFieldModifier$1$2$1`(coroutineScope, pressState, currentOnTap)
                    composer.updateRememberedValue(handler)
                }
                val result = SuspendingPointerInputFilterKt.pointerInput(
                    Modifier.Companion, null, handler as PointerInputEventHandler
                )
                // Closes the replace group opened at the start; start and end must pair on every
                // path, which is why the result is returned only after this call.
                composer.end(false)
                return result
            }

            3 -> {
                // Applies a selection request (start, end, relativeToOriginal) and returns whether
                // the field's value was changed.
                val node = captured as CoreTextFieldSemanticsModifierNode
                var start = p1 as Int
                var end = p2 as Int
                val relativeToOriginal = p3 as Boolean
                if (!relativeToOriginal) {
                    start = node.offsetMapping.transformedToOriginal(start)
                }
                if (!relativeToOriginal) {
                    end = node.offsetMapping.transformedToOriginal(end)
                }
                // A disabled field refuses every request without touching the toolbar or the
                // handles.
                if (!node.enabled) {
                    return false
                }
                val selection = node.value.selection
                // Asking for the range that is already selected is treated as a no-op and reported
                // as false.
                if (start == selection.start && end == selection.end) {
                    return false
                }
                // Both ends must lie within 0..text length. For a five-character text, (2, 4)
                // passes and (3, 6) fails.
                if (Math.min(start, end) >= 0 && Math.max(start, end) <= node.value.annotatedString.text.length) {
                    // A non-empty range given in transformed offsets turns on selection mode. A
                    // collapsed range, or one relative to the original text, instead hides the
                    // floating toolbar and the handles.
                    if (!relativeToOriginal && start != end) {
                        node.manager.enterSelectionMode(true)
                    } else {
                        val manager = node.manager
                        manager.updateFloatingToolbar(false)
                        manager.setHandleState(HandleState.None)
                    }
                    // The new value keeps the same annotated text and replaces only the selection;
                    // it is handed to the state's onValueChange callback.
                    node.state.onValueChange.invoke(
                        TextFieldValue(node.value.annotatedString, TextRange(start, end), null)
                    )
                    return true
                }
                // Out-of-range requests also hide the toolbar and the handles before reporting
                // false.
                val manager = node.manager
                manager.updateFloatingToolbar(false)
                manager.setHandleState(HandleState.None)
                return false
            }

            4 -> {
                // Returns the modifier passed in p1, extended by a composed modifier built from
                // the manager, the density and a remembered size.
                val manager = captured as TextFieldSelectionManager
                val modifier = p1 as Modifier
                val composer = p2 as GapComposer
                composer.startReplaceGroup(1980580247)
                val density = composer.consume(CompositionLocalsKt.LocalDensity) as Density
                var size = composer.rememberedValue()
                if (size === empty) {
                    // Starts at IntSize.Zero and is shared by the position supplier and the size
                    // updater, so both see the same size state.
                    size = Updater.`mutableStateOf$default`(IntSize.Zero)
                    composer.updateRememberedValue(size)
                }
                val sizeState = size as MutableState<*>
                val managerChanged = composer.changedInstance(manager)
                var supplier = composer.rememberedValue()
                // The supplier is built from the manager, so a different manager instance replaces
                // it.
                if (managerChanged || supplier === empty) {
                    supplier = `Regex$$ExternalSyntheticLambda1`(14, manager, sizeState)
                    composer.updateRememberedValue(supplier)
                }
                val positionSupplier = supplier as Function0<*>
                val densityChanged = composer.changed(density)
                var updater = composer.rememberedValue()
                // Rebuilt when the density changes, because the stored updater holds the density
                // it was created with.
                if (densityChanged || updater === empty) {
                    updater = `TextFieldSelectionManager_androidKt$$ExternalSyntheticLambda6`(density, sizeState, 0)
                    composer.updateRememberedValue(updater)
                }
                val sizeUpdater = updater as Function1<*, *>
                val result = AbsoluteAlignment.`composed$default`(
                    modifier, WindowsKtExternalSyntheticLambda13(2, positionSupplier, sizeUpdater)
                )
                composer.end(false)
                return result
            }

            5 -> {
                // Composable content: p2 is the composer and p3 holds the changed flags, while p1
                // is not read.
                val text = captured as String
                val composer = p2 as GapComposer
                val changed = p3 as Int
                // The body runs only when shouldExecute allows it from the bits of changed;
                // otherwise skipToGroupEnd keeps what was emitted before. The same pattern recurs
                // in cases 6 to 9.
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    TextKt.Text_Nvy7gAk(
                        text,
                        SizeKt.`padding_qDBjuR0$default`(Modifier.Companion, 0.0f, 0.0f, 0.0f, 16.0f, 7),
                        0L, 0L, 0L, null, 0L, 0, false, 0, 0, BypassScreenKt.body, composer, 48, 12582912, 131068
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }

            6 -> {
                // Shows a search field bound to the query state, followed by an 8 dp spacer. The
                // change callback is created once around the query state and then reused.
                val query = captured as MutableState<String?>
                val composer = p2 as GapComposer
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    val value = query.value
                    var onChange = composer.rememberedValue()
                    if (onChange === empty) {
                        onChange = MainActivityLambda28(query, 11)
                        composer.updateRememberedValue(onChange)
                    }
                    BypassScreenKt.Field(
                        value, onChange as Function1<*, *>,
                        Content.t("bypass.search", "Поиск"), composer, 48
                    )
                    SizeKt.Spacer(composer, SizeKt.`height_3ABfNKs`(Modifier.Companion, 8.0f))
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }

            7 -> {
                // Renders the body text of the captured help entry.
                val help = captured as Content.Help
                val composer = p2 as GapComposer
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    TextKt.Text_Nvy7gAk(
                        help.body, null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, WindowsKt.body,
                        composer, 0, 12582912, 131070
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }

            8 -> {
                // Renders a heading with 8 dp of padding, then the message text beneath it.
                val msg = captured as Content.Msg
                val composer = p2 as GapComposer
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    TextKt.Text_Nvy7gAk(
                        Content.t("pay.details_head", "Реквизиты"),
                        SizeKt.`padding_qDBjuR0$default`(Modifier.Companion, 0.0f, 0.0f, 0.0f, 8.0f, 7),
                        0L, 0L, 0L, null, 0L, 0, false, 0, 0, WindowsKt.h2, composer, 48, 12582912, 131068
                    )
                    WindowsKt.MessageBody(msg.text, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }

            9 -> {
                // Shows the update row, which receives the captured callback.
                val onUpdate = captured as Function0<*>
                val composer = p2 as GapComposer
                val changed = p3 as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    WindowsKt.UpdateRow(onUpdate, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }

            // Passes the Throwable in p1 to the captured handler; the other arguments are ignored.
            10 -> {
                (captured as LandGeoExternalSyntheticLambda0).invoke(p1 as Throwable)
                return Unit
            }

            11 -> {
                val mutex = captured as MutexImpl
                // The owner field is set to null before unlock(null), so the unlock call carries
                // no owner to match against.
                MutexImpl.`owner$volatile$FU`.set(mutex, null)
                mutex.unlock(null)
                return Unit
            }

            else -> {
                (captured as SemaphoreAndMutexImpl).release()
                // Reached after releasing one permit of the captured semaphore or mutex, which
                // happens for any classId above 11.
                return Unit
            }
        }
    }
}
