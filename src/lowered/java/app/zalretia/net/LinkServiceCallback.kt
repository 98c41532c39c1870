/*
 * Routes one bound callable to one of several actions, picked by classId, on the stored receiver.
 * A LinkService receiver is re-established from a string, and a JobNode receiver (any unmatched
 * classId) gets the Throwable. A clickable node either sets up indication on true or, on false,
 * releases every tracked key press and the indirect pointer press before clearing them. Key events
 * on a text field return a Boolean that tells whether the event was used, and the other branches
 * return Unit.
 */
package app.zalretia.net

import android.view.KeyCharacterMap

import androidx.compose.foundation.AbstractClickableNode
import androidx.compose.foundation.`AbstractClickableNode$onKeyEvent$1`
import androidx.compose.foundation.gestures.`ScrollableKt$semanticsScrollBy$2`
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.text.TextFieldKeyInput
import androidx.compose.foundation.text.contextmenu.builder.TextContextMenuBuilderScope
import androidx.compose.foundation.text.contextmenu.modifier.TextContextMenuGestureNode
import androidx.compose.foundation.text.contextmenu.modifier.TextContextMenuGestureNode.ClickTextContextMenuDataProvider
import androidx.compose.foundation.text.contextmenu.provider.LocalTextContextMenuDropdownProvider
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuProvider
import androidx.compose.foundation.text.selection.TextFieldPreparedSelection
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.text.input.CommitTextCommand

import app.zalretia.ui.`WindowsKt$$ExternalSyntheticLambda59`

import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.JobNode
import kotlinx.coroutines.launch

// Bound function reference; classId selects the receiver type and the call made on it.
class LinkServiceCallback(
    arity: Int,
    receiver: Any?,
    owner: java.lang.Class<*>,
    name: String,
    signature: String,
    flags1: Int,
    flags2: Int,
    val classId: Int
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags1, flags2), kotlin.Function1<kotlin.Any?, kotlin.Any?> {
    override fun invoke(p1: kotlin.Any?): kotlin.Any? {
        val unit: kotlin.Unit = kotlin.Unit
        val target = receiver
        // Each branch casts p1 and receiver to the types it expects, so a classId that does not
        // match the receiver fails with ClassCastException.
        when (classId) {
            0 -> { (target as LinkService).reestablish(p1 as String); return unit }
            1 -> {
                val expanded = p1 as Boolean
                val box = target as AbstractClickableNode
                val map = box.currentKeyPressInteractions
                // true only prepares indication, and the cleanup below runs for false.
                if (expanded) box.initializeIndicationAndInteractionSourceIfNeeded()
                else {
                    // Releases are launched only when an interaction source exists, but the map is
                    // cleared either way.
                    if (box.interactionSource != null) {
                        val valuesArray = map.values
                        val metadata = map.metadata
                        var idx = 0
                        // metadata holds one Long per group of 8 slots, and last is size - 2. With
                        // fewer than 2 entries the scan is skipped.
                        val last = metadata.size - 2
                        if (last >= 0) while (true) {
                            var word = metadata[idx]
                            // Skip groups whose slots are all empty or deleted
                            if (word.inv() shl 7 and word and -9187201950435737472L != -9187201950435737472L) {
                                // Worked example: for idx < last, idx - last is negative, its inv
                                // is non-negative and ushr 31 gives 0, so 8 slots. At idx == last,
                                // 0.inv() is -1 and ushr 31 gives 1, so 7 slots.
                                val slotCount = 8 - (idx - last).inv().ushr(31)
                                var i = 0
                                while (i < slotCount) {
                                    val data = word and 0xFF
                                    // After each shift a slot's control byte sits in the low 8
                                    // bits, and a value below 128 is read as an occupied slot.
                                    if (data < 128) {
                                        // The slot index is group * 8 + i, so group 2, slot 3
                                        // gives 19.
                                        val interaction = valuesArray[(idx shl 3) + i] as PressInteraction.Press
                                        box.coroutineScope.launch(block = `AbstractClickableNode$onKeyEvent$1`(box, interaction, null, 1) as suspend CoroutineScope.() -> Unit)
                                    }
                                    word = word shr 8
                                    i++
                                }
                                // Only the idx == last group has fewer than 8 slots, so the scan
                                // ends there.
                                if (slotCount != 8) break
                            }
                            if (idx == last) break
                            idx++
                        }
                        val indirect = box.indirectPointerPressInteraction
                        if (indirect != null) box.coroutineScope.launch(block = `AbstractClickableNode$onKeyEvent$1`(box, indirect, null, 2) as suspend CoroutineScope.() -> Unit)
                    }
                    map.clear()
                    box.indirectPointerPressInteraction = null
                    box.onCancelKeyInput()
                }
                return unit
            }
            2 -> {
                val raw = (p1 as androidx.compose.ui.input.key.KeyEvent).nativeKeyEvent
                val field = target as TextFieldKeyInput
                val prepared = field.preparedSelectionState
                val canEdit = field.editable
                var commit: CommitTextCommand? = null
                run {
                    // Only action 0 (key down) with a printable character can commit text.
                    // Otherwise commit stays null and the key mapping path runs.
                    if (raw.action == 0 && !java.lang.Character.isISOControl(raw.unicodeChar)) {
                        val combinerState = field.keyCombiner
                        var codePoint: Int?
                        val unicodeChar = raw.unicodeChar
                        codePoint = unicodeChar
                        // The high bit marks a dead key: remember it and commit nothing yet
                        if (unicodeChar and Integer.MIN_VALUE != 0) {
                            // Clearing the sign bit keeps the accent code, which waits for the
                            // next key.
                            combinerState.deadKeyCode = unicodeChar and 2147483647
                            codePoint = null
                        } else {
                            val older = combinerState.deadKeyCode
                            if (older != null) {
                                combinerState.deadKeyCode = null
                                // getDeadChar returns 0 when the pair does not compose. The plain
                                // character is then inserted and the stored accent is dropped.
                                val insertable = KeyCharacterMap.getDeadChar(older, unicodeChar).let { composed -> if (composed != 0) composed else null }
                                codePoint = insertable ?: unicodeChar
                            }
                        }
                        // A null codePoint (pending dead key) yields no command, so the event
                        // falls through to the key mapping.
                        commit = codePoint?.let { CommitTextCommand(java.lang.StringBuilder().appendCodePoint(it).toString(), 1) }
                    }
                }
                if (commit != null) {
                    // A printable key on a read-only field is reported as unhandled and never
                    // reaches the key mapping.
                    if (!canEdit) return false
                    field.apply(listOf(commit))
                    prepared.cachedX = null
                    return true
                }
                if (androidx.compose.ui.input.key.KeyEvent(raw).type == KeyEventType.KeyDown) {
                    val command = field.keyMapping.map(androidx.compose.ui.input.key.KeyEvent(raw))
                    // Text-editing commands are skipped on a read-only field, which then returns
                    // false.
                    if (command != null && (!command.editsText || canEdit)) {
                        val handled = Ref.BooleanRef()
                        // handled starts true and is handed to the command lambda. Its final value
                        // is what this branch returns.
                        handled.element = true
                        val execute = `WindowsKt$$ExternalSyntheticLambda59`(command, field, handled, 7)
                        val oldValue = field.value
                        val makePrepared = TextFieldPreparedSelection(oldValue, field.offsetMapping, field.state.layoutResult, prepared)
                        execute.invoke(makePrepared)
                        // onValueChange fires only when the selection or the text differ, so a
                        // command that changes nothing produces no callback.
                        val selectionUnchanged = makePrepared.selection == oldValue.selection
                        val newText = makePrepared.annotatedString
                        if (!selectionUnchanged || newText != oldValue.annotatedString) {
                            field.onValueChange.invoke(oldValue.copy(annotatedString = newText, selection = makePrepared.selection))
                        }
                        // Set after every executed command, even one that changed nothing, and
                        // skipped when there is no undo manager.
                        field.undoManager?.forceNextSnapshot = true
                        return handled.element
                    }
                }
                return false
            }
            3 -> {
                val mx = (p1 as Offset).packedValue
                val gate = target as TextContextMenuGestureNode
                // With no dropdown provider in scope, the click does nothing.
                val source: TextContextMenuProvider? = gate.currentValueOf(LocalTextContextMenuDropdownProvider)
                if (source == null) return unit
                val rectProvider = ClickTextContextMenuDataProvider(gate, mx)
                // The work with the provider and the click offset runs in a coroutine on the
                // node's scope, so this call returns at once.
                gate.coroutineScope.launch(block = `ScrollableKt$semanticsScrollBy$2`(gate, mx, source, rectProvider, null) as suspend CoroutineScope.() -> Unit)
                return unit
            }
            4 -> { (target as TextContextMenuBuilderScope).filters.add(p1 as (Any?) -> Boolean); return unit }
            else -> { (target as JobNode).invoke(p1 as kotlin.Throwable?); return unit }
        }
    }
}
