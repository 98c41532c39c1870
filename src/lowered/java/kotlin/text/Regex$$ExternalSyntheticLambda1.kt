/*
 * Bundles many small no-argument callbacks into one Function0 that captures two values, `f$0` and
 * `f$1`, and picks its work by the integer `$r8$classId` each time it is invoked. Ids 0 to 26 each
 * have their own branch, and any other id falls through to the final seat-freeing branch. Each
 * branch casts the two captured values to the types it expects, so an id paired with the wrong
 * values fails with a ClassCastException only when invoked, not when built. Some branches only
 * write into Compose state or call a callback and return Unit, while others compute and return a
 * value.
 */
package kotlin.text

import android.app.ActivityOptions
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.util.Log
import android.view.textclassifier.TextClassification
import androidx.activity.compose.ComposeBackHandler
import androidx.collection.MutableScatterSet
import androidx.compose.foundation.BackgroundNode
import androidx.compose.foundation.FocusableNode
import androidx.compose.foundation.lazy.layout.LazySaveableStateHolder
import androidx.compose.foundation.text.Handle
import androidx.compose.foundation.text.TextAnnotatorScope
import androidx.compose.foundation.text.TextLinkScope
import androidx.compose.foundation.text.contextmenu.data.TextContextMenuItem
import androidx.compose.foundation.text.contextmenu.data.TextContextMenuSession
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuDataProvider
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.runtime.CompositionImpl
import androidx.compose.runtime.GapRememberObserverHolder
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.composer.gapbuffer.slotAnchor
import androidx.compose.runtime.internal.AtomicInt
import androidx.compose.runtime.saveable.SaveableStateHolderImpl
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.tooling.ComposeStackTrace
import androidx.compose.runtime.tooling.CompositionErrorContextImpl
import androidx.compose.runtime.tooling.ObjectLocation
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.traceForGroup
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.LocalPinnableContainer
import androidx.compose.ui.node.LayoutNodeDrawScope
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.platform.AndroidUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.round
import app.zalretia.net.Account
import app.zalretia.net.AuthApi
import app.zalretia.net.Content
import app.zalretia.policy.LaneChooser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import java.util.regex.Pattern
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

public class `Regex$$ExternalSyntheticLambda1`(
    @JvmField public val `$r8$classId`: Int,
    @JvmField public val `f$0`: Any?,
    @JvmField public val `f$1`: Any?
) : Function0<Any?> {

    /**
     * The scope argument is not stored; range and handler go to case 8.
     */
    public constructor(scope: TextLinkScope, range: AnnotatedString.Range<*>, handler: AndroidUriHandler) : this(8, range, handler)

    /**
     * Returns Unit for the side-effect branches and the computed object for the others, so callers
     * that use the result must know which id they built.
     */
    override fun invoke(): Any? {
        return when (`$r8$classId`) {
            0 -> {
                val regex = `f$0` as Regex
                val s = `f$1` as String
                // Starts matching at index 0 of the whole string on a fresh Matcher, so repeated
                // invocations always yield the first match again rather than advancing.
                findNext((regex.nativePattern as Pattern).matcher(s), 0, s)
            }
            1 -> {
                (`f$0` as ComposeBackHandler).currentOnBackCompleted = `f$1` as () -> Unit
                Unit
            }
            2 -> {
                (`f$0` as Channel<Any?>).trySend(`f$1`)
                Unit
            }
            3 -> {
                val node = `f$0` as BackgroundNode
                val scope = `f$1` as LayoutNodeDrawScope
                // Rebuilds the outline from the current draw size and layout direction on each
                // invocation, storing it in the node for later drawing.
                node.tmpOutline = node.shape.createOutline(scope.canvasDrawScope.size, scope.layoutDirection, scope)
                Unit
            }
            4 -> {
                (`f$0` as Regex).nativePattern = (`f$1` as FocusableNode).currentValueOf(LocalPinnableContainer)
                Unit
            }
            5 -> {
                val registry = `f$0` as SaveableStateRegistry
                val holder = `f$1` as SaveableStateHolderImpl
                // The restored-state map passed in is always empty, so the new holder starts with
                // nothing restored.
                LazySaveableStateHolder(registry, emptyMap(), holder)
            }
            6 -> {
                val value = `f$0` as TextFieldValue
                val state = `f$1` as MutableState<TextFieldValue>
                // Writes only when selection or composition differ from the stored value. A value
                // whose text differs but whose selection and composition match is not written back
                // by this branch.
                if (value.selection != state.value.selection || value.composition != state.value.composition) {
                    state.value = value
                }
                Unit
            }
            7 -> {
                val scope = `f$0` as TextLinkScope?
                var string = `f$1` as AnnotatedString
                if (scope != null) {
                    val annotators = scope.annotators
                    var text = scope.text
                    // Each annotator runs in list order against one shared TextAnnotatorScope, so
                    // later annotators see the styling of earlier ones. With no annotators, the
                    // scope text is kept as it is.
                    if (annotators.isNotEmpty()) {
                        val annotatorScope = TextAnnotatorScope(text)
                        for (index in 0 until annotators.size) {
                            annotators[index].invoke(annotatorScope)
                        }
                        text = annotatorScope.styledText
                    }
                    // The result is stored back into the scope before returning. When the scope is
                    // null or its text is null, the captured string is returned unchanged.
                    scope.text = text
                    if (text != null) {
                        string = text
                    }
                }
                string
            }
            8 -> {
                val range = `f$0` as AnnotatedString.Range<*>
                val handler = `f$1` as AndroidUriHandler
                // The cast fails for a range whose item is not a LinkAnnotation. Among link
                // annotations, only Url links open anything; other kinds do nothing here.
                val item = range.item as LinkAnnotation
                if (item is LinkAnnotation.Url) {
                    try {
                        handler.openUri(item.url)
                    } catch (e: IllegalArgumentException) {
                        // a link that cannot be opened is ignored
                    }
                }
                Unit
            }
            9 -> {
                (`f$0` as Regex).nativePattern = (`f$1` as Function0<*>).invoke()
                Unit
            }
            10 -> {
                val provider = `f$0` as TextContextMenuDataProvider
                val coordinates = (`f$1` as Function0<*>).invoke() as LayoutCoordinates
                // The coordinates are fetched fresh on each call, and the provider's Offset is
                // rounded to integer coordinates.
                provider.position(coordinates).round()
            }
            11 -> {
                val item = `f$0` as TextContextMenuItem
                val session = `f$1` as TextContextMenuSession
                item.onClick(session)
                Unit
            }
            12 -> {
                val context = `f$0` as Context
                val classification = `f$1` as TextClassification
                val text = classification.text
                // The request code is the hash of the classified text, or 0 when there is none.
                // FLAG_UPDATE_CURRENT means two texts with equal hashes share one PendingIntent,
                // and the later intent replaces the earlier.
                val pendingIntent = PendingIntent.getActivity(
                    context,
                    text?.hashCode() ?: 0,
                    classification.intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
                // On API 34 and above, the send explicitly allows a background activity start, and
                // a cancelled intent is logged instead of thrown.
                if (Build.VERSION.SDK_INT >= 34) {
                    try {
                        pendingIntent.send(
                            ActivityOptions.makeBasic()
                                .setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED)
                                .toBundle()
                        )
                    } catch (e: PendingIntent.CanceledException) {
                        Log.e("TextClassification", "error sending pendingIntent: $pendingIntent error: $e")
                    }
                } else {
                    pendingIntent.send()
                }
                Unit
            }
            13 -> {
                val scope = `f$0` as CoroutineScope
                val function = `f$1` as suspend () -> Unit
                // Launches the suspend function in the given scope and returns at once, without
                // waiting for it to finish.
                scope.launch { function() }
                Unit
            }
            14 -> {
                val manager = `f$0` as TextFieldSelectionManager
                val size = (`f$1` as MutableState<IntSize>).value
                val dragPosition = manager.currentDragPosition
                // Stays Unspecified unless every check below passes: a drag in progress, non-empty
                // text, a dragged handle, a layout and text.
                var position = Offset.Unspecified
                if (dragPosition != null) {
                    val transformedText = manager.transformedText
                    if (transformedText != null && transformedText.text.isNotEmpty()) {
                        val handle = manager.draggingHandle
                        if (handle != null) {
                            // The cursor handle and the selection-start handle both anchor at the
                            // selection start; only the end handle uses the selection end.
                            val rawOffset = when (handle) {
                                Handle.Cursor, Handle.SelectionStart -> manager.value.selection.start
                                Handle.SelectionEnd -> manager.value.selection.end
                            }
                            val layoutResult = manager.state?.layoutResult
                            if (layoutResult != null) {
                                val text = manager.state?.textDelegate?.text
                                if (text != null) {
                                    val transformedOffset = manager.offsetMapping.originalToTransformed(rawOffset)
                                    // Maps the original-text offset into transformed text, then
                                    // clamps it to the displayed text length, so an offset past
                                    // the end lands on the last line.
                                    val offset = transformedOffset.coerceIn(0, text.text.length)
                                    val dragX = layoutResult.translateDecorationToInnerCoordinates(dragPosition).x
                                    val textLayoutResult = layoutResult.value
                                    val multiParagraph = textLayoutResult.multiParagraph
                                    val line = multiParagraph.getLineForOffset(offset)
                                    val lineLeft = textLayoutResult.getLineLeft(line)
                                    val lineRight = textLayoutResult.getLineRight(line)
                                    // Clamps the drag x into the line's horizontal extent. Taking
                                    // min and max makes this work whichever of lineLeft and
                                    // lineRight is larger.
                                    val x = dragX.coerceIn(min(lineLeft, lineRight), max(lineLeft, lineRight))
                                    // The position is kept only if the drag has strayed at most
                                    // half the size width beyond the line. For example, with a
                                    // line from 10 to 110, dragX 150 gives x 110 and a distance of
                                    // 40. With width 100, half is 50 and the position is set; with
                                    // width 60, half is 30 and it stays Unspecified. Width halves
                                    // with integer division, so 61 gives 30. An IntSize.Zero size
                                    // skips this check.
                                    if (size == IntSize.Zero || !(abs(dragX - x) > size.width / 2)) {
                                        val lineTop = multiParagraph.getLineTop(line)
                                        // Places y at the vertical middle of the line: top 20 and
                                        // bottom 40 give 30.
                                        val y = (multiParagraph.getLineBottom(line) - lineTop) / 2.0f + lineTop
                                        position = Offset(x, y)
                                    }
                                }
                            }
                        }
                    }
                }
                position
            }
            15 -> {
                val chooser = `f$0` as LaneChooser
                val action = `f$1` as Function0<*>
                // The action runs only while the chooser's counter reads exactly 0; any other
                // value skips it.
                if ((chooser.memory as AtomicInt).get() == 0) {
                    action.invoke()
                }
                Unit
            }
            16 -> {
                val set = `f$0` as MutableScatterSet<Any>
                val composition = `f$1` as CompositionImpl
                // Records a write for each element of the set against the composition, in the
                // set's iteration order.
                set.forEach { composition.recordWriteOf(it) }
                Unit
            }
            17 -> {
                val composer = (`f$0` as CompositionErrorContextImpl).composer
                val slotTable = composer.slotTable
                var location: ObjectLocation? = null
                // find the group, and the slot in it, that holds the object
                val reader = slotTable.openReader()
                try {
                    var group = 0
                    // Scans groups from index 0 upward and stops at the first hit. Within a group,
                    // the node is checked before any slot, and break@search leaves both loops at
                    // once.
                    search@ while (group < slotTable.groupsSize) {
                        if (reader.isNode(group)) {
                            val node = reader.node(group)
                            // Matches by identity, either the object itself or a
                            // GapRememberObserverHolder wrapping it. A node hit records no slot
                            // index.
                            if (node === `f$1` || (node as? GapRememberObserverHolder)?.wrapped === `f$1`) {
                                location = ObjectLocation(group, null)
                                break@search
                            }
                        }
                        val groups = reader.groups
                        val slotStart = slotAnchor(group, groups)
                        val next = group + 1
                        // The slot count runs from this group's slot start to the value stored in
                        // the groups array for the next group, or to the reader's slotsSize when
                        // this is the last group.
                        val slotCount = (if (next < reader.groupsSize) groups[next * 5 + 4] else reader.slotsSize) - slotStart
                        for (slot in 0 until slotCount) {
                            val data = reader.groupGet(group, slot)
                            if (data === `f$1` || (data as? GapRememberObserverHolder)?.wrapped === `f$1`) {
                                location = ObjectLocation(group, slot)
                                break@search
                            }
                        }
                        group = next
                    }
                } finally {
                    reader.close()
                }
                // A second reader is opened because the first was already closed. When the object
                // is not found, the trace is empty and the parent stack trace is not added.
                val trace = if (location != null) {
                    val traceReader = slotTable.openReader()
                    val groupTrace = try {
                        traceForGroup(traceReader, location.group, location.dataOffset)
                    } finally {
                        traceReader.close()
                    }
                    groupTrace + composer.parentStackTrace()
                } else {
                    emptyList()
                }
                ComposeStackTrace(trace, composer.sourceMarkersEnabled)
            }
            18 -> {
                val request = `f$0` as Account.PayRequest
                val state = `f$1` as MutableState<Set<String>>
                // Adding to a Set returns a new set, so the state sees a new value. Re-adding an
                // existing key leaves the contents unchanged. For example, id 7 adds
                // "pay-details-7".
                state.value = state.value + "pay-details-${request.id}"
                Unit
            }
            19 -> {
                val api = `f$0` as AuthApi
                val value = (`f$1` as MutableState<String>).value
                // Adds the current state string under "code" to the identity body before posting,
                // and returns whatever finish produces.
                val body = api.identity().put("code", value)
                api.finish(AuthApi.post("/v1/auth/code", body))
            }
            20 -> {
                val offer = `f$0` as Account.Offer
                (`f$1` as MutableState<String>).value = offer.plan
                Unit
            }
            21 -> {
                val device = `f$0` as Account.Device
                (`f$1` as MutableState<Account.Device?>).value = device
                Unit
            }
            22 -> {
                (`f$0` as Function1<String, Unit>).invoke(`f$1` as String)
                Unit
            }
            23 -> {
                val function = `f$0` as Function0<Unit>
                val state = `f$1` as MutableState<Triple<*, *, *>?>
                // Acts as a toggle back: if a triple is held, only clearing it happens; the
                // function runs only when nothing is held.
                if (state.value != null) {
                    state.value = null
                } else {
                    function()
                }
                Unit
            }
            24 -> {
                val triple = `f$0` as Triple<*, *, *>
                (`f$1` as MutableState<Triple<*, *, *>?>).value = triple
                Unit
            }
            25 -> {
                (`f$0` as Function1<Any?, Unit>).invoke((`f$1` as Content.Banner).action)
                Unit
            }
            26 -> {
                val context = `f$0` as Context
                val request = `f$1` as Account.PayRequest
                val id = request.id
                // An error result is returned as is. On success, the account is refreshed and the
                // call's payload is replaced with Unit.
                when (val result = Account.call(context, "/pay-requests/$id/cancel", "{}")) {
                    is Account.R.Err -> result
                    is Account.R.Ok -> {
                        Account.refresh(context)
                        Account.R.Ok(Unit)
                    }
                }
            }
            else -> {
                val context = `f$0` as Context
                val s = `f$1` as String
                // Like case 26, a refresh follows only a successful call.
                when (val result = Account.call(context, "/seats/$s/free", "{}")) {
                    is Account.R.Err -> result
                    is Account.R.Ok -> {
                        Account.refresh(context)
                        Account.R.Ok(Unit)
                    }
                }
            }
        }
    }
}
