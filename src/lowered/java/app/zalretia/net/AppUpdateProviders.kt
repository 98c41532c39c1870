package app.zalretia.net

import android.app.ActivityOptions
import android.app.PendingIntent
import android.app.RemoteAction
import android.content.Context
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewParent
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.InputMethodManager
import androidx.activity.OnBackPressedDispatcher
import androidx.compose.animation.core.ArcSplineKt
import androidx.compose.foundation.AndroidEdgeEffectOverscrollEffect
import androidx.compose.foundation.AndroidEdgeEffectOverscrollFactory
import androidx.compose.foundation.CombinedClickableNode
import androidx.compose.foundation.OverscrollKt
import androidx.compose.foundation.ScrollableAreaNode
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.layout.`Arrangement$$ExternalSyntheticLambda0`
import androidx.compose.foundation.text.LegacyTextFieldState
import androidx.compose.foundation.text.TextFieldScrollerPosition
import androidx.compose.foundation.text.contextmenu.data.TextContextMenuData
import androidx.compose.foundation.text.contextmenu.data.TextContextMenuSession
import androidx.compose.foundation.text.contextmenu.modifier.TextContextMenuModifierKt
import androidx.compose.foundation.text.contextmenu.modifier.TextContextMenuToolbarHandlerNode
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuDataProvider
import androidx.compose.foundation.text.input.internal.`EditorInfoApi34$$ExternalSyntheticApiModelOutline0`
import androidx.compose.foundation.text.input.internal.LegacyTextInputMethodRequest
import androidx.compose.foundation.text.modifiers.TextAnnotatedStringNode
import androidx.compose.foundation.text.modifiers.TextStringSimpleNode
import androidx.compose.material.ripple.AndroidRippleNode
import androidx.compose.runtime.saveable.SaveableHolder
import androidx.compose.runtime.saveable.SaveableStateRegistryWrapper
import androidx.compose.runtime.snapshots.SnapshotStateObserver
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.node.HitTestResultKt
import androidx.compose.ui.platform.WeakCache
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.platform.style.ShaderBrushSpan
import androidx.compose.ui.unit.IntRect
import androidx.savedstate.Recreator
import androidx.savedstate.SavedStateRegistryOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.descriptors.SerialDescriptorImpl
import kotlinx.serialization.internal.Platform_commonKt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.io.BufferedReader
import java.io.InputStreamReader
import org.json.JSONObject

/** Shared body of several no-argument lambdas; [kind] selects which one runs on [capture]. */
public class AppUpdateProviders(
    public val kind: Int,
    public val capture: Any?,
) : () -> Any? {

    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                // Returns true when no offer is current or the current one has a different sha256.
                // A null current offer counts as changed, and the other fields are never compared.
                val offer = capture as AppUpdateOffer
                val value = AppUpdate._offer.value as AppUpdateOffer?
                value?.sha256 != offer.sha256
            }
            1 -> {
                val dispatcher = capture as OnBackPressedDispatcher
                OnBackPressedDispatcher.OnBackPressedEventInput(dispatcher)
            }
            2 -> ArcSplineKt.getDurationScale((capture as CoroutineScope).coroutineContext)
            3 -> {
                (capture as CombinedClickableNode).onLongClick?.invoke()
                true
            }
            4 -> {
                val node = capture as ScrollableAreaNode
                val factory = HitTestResultKt.currentValueOf(node, OverscrollKt.LocalOverscrollFactory)
                        as AndroidEdgeEffectOverscrollFactory?
                node.localOverscrollFactory = factory
                // The effect is rebuilt from the factory's context, density, glow colour and
                // padding. Without a factory, no effect is kept.
                node.localOverscrollFactoryCreatedOverscrollEffect = if (factory != null) {
                    AndroidEdgeEffectOverscrollEffect(factory.context, factory.density,
                            factory.glowColor, factory.glowDrawPadding)
                } else {
                    null
                }
                Unit
            }
            5 -> capture as Rect
            6 -> capture as AnnotatedString
            7 -> (capture as LegacyTextFieldState).layoutResult
            8 -> {
                val orientation = capture as Orientation
                TextFieldScrollerPosition(orientation, 0.0f)
            }
            9 -> (capture as IntRect).topLeft
            10 -> (capture as TextContextMenuDataProvider).data()
            11 -> {
                (capture as TextContextMenuSession).close()
                Unit
            }
            12 -> {
                val actionIntent = (capture as RemoteAction).actionIntent
                if (Build.VERSION.SDK_INT >= 34) {
                    try {
                        actionIntent.send(`EditorInfoApi34$$ExternalSyntheticApiModelOutline0`.m(ActivityOptions.makeBasic())
                                .toBundle())
                    } catch (e: PendingIntent.CanceledException) {
                        Log.e("TextClassification",
                                "error sending pendingIntent: $actionIntent error: $e")
                    }
                } else try {
                    actionIntent.send()
                } catch (e: PendingIntent.CanceledException) {
                    Log.e("TextClassification", "error sending pendingIntent: $actionIntent error: $e")
                }
                Unit
            }
            13 -> {
                val node = capture as TextContextMenuToolbarHandlerNode
                // A node that is not attached gives TextContextMenuData.Empty rather than
                // collecting data.
                if (node.isAttached) TextContextMenuModifierKt.collectTextContextMenuData(node)
                else TextContextMenuData.Empty
            }
            14 -> ((capture as WeakCache).values as View).context
                    .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            15 -> {
                val request = capture as LegacyTextInputMethodRequest
                BaseInputConnection(request.view, false)
            }
            16 -> {
                val node = capture as TextAnnotatedStringNode
                // Clearing the substitution must be followed by all three invalidations so the
                // original text gets new semantics, a new layout and a redraw.
                node.textSubstitution = null
                HitTestResultKt.invalidateSemantics(node)
                HitTestResultKt.invalidateMeasurement(node)
                HitTestResultKt.invalidateDraw(node)
                true
            }
            17 -> {
                val node = capture as TextStringSimpleNode
                node.textSubstitution = null
                HitTestResultKt.invalidateSemantics(node)
                HitTestResultKt.invalidateMeasurement(node)
                HitTestResultKt.invalidateDraw(node)
                true
            }
            18 -> {
                HitTestResultKt.invalidateDraw(capture as AndroidRippleNode)
                Unit
            }
            19 -> {
                val holder = capture as SaveableHolder
                val saver = holder.saver
                val value = holder.value
                // Only a non-null value is passed to the saver. A null value passes the "Value
                // should be initialized" message to m$1 and yields null.
                if (value != null) {
                    with(saver) { holder.save(value) }
                } else {
                    `Arrangement$$ExternalSyntheticLambda0`.`m$1`("Value should be initialized")
                    null
                }
            }
            20 -> {
                val cache = (capture as SaveableStateRegistryWrapper)._controller
                if (cache != null) {
                    val bundle = Diag.bundleOf()
                    cache.performSave(bundle)
                    // An empty bundle becomes null, so a registry whose providers saved nothing
                    // stores nothing.
                    if (!bundle.isEmpty) bundle else null
                } else {
                    null
                }
            }
            21 -> {
                val observer = capture as SnapshotStateObserver
                // The flag is checked under the lock, so a pass that finds notifications already
                // being sent skips them. The loop runs again while drainChanges() reports more
                // changes.
                do {
                    synchronized(observer.observedScopeMapsLock) {
                        if (!observer.sendingNotifications) {
                            observer.sendingNotifications = true
                            try {
                                val observedScopeMaps = observer.observedScopeMaps
                                val content = observedScopeMaps.content
                                val size = observedScopeMaps.size
                                for (mapIndex in 0 until size) {
                                    val map = content[mapIndex] as SnapshotStateObserver.ObservedScopeMap
                                    val invalidated = map.invalidated
                                    val onChanged = map.onChanged
                                    val elements = invalidated.elements
                                    val metadata = invalidated.metadata
                                    // Metadata packs one control byte per slot, 8 to a Long.
                                    // Groups 0 through size - 2 are scanned; the last word is
                                    // never read. An array of fewer than 2 words scans nothing.
                                    val lastGroup = metadata.size - 2
                                    if (lastGroup >= 0) {
                                        var groupIndex = 0
                                        while (true) {
                                            var group = metadata[groupIndex]
                                            // -9187201950435737472L is 0x8080808080808080: skip groups with no full slot
                                            if (((group.inv() shl 7) and group and -9187201950435737472L) != -9187201950435737472L) {
                                                // Every group before lastGroup yields 8 slots, and
                                                // lastGroup yields 7. For example, with groupIndex 2
                                                // and lastGroup 5, (-3).inv() is 2 and 2 ushr 31 is
                                                // 0, giving 8. At groupIndex 5, (0).inv() is -1 and
                                                // -1 ushr 31 is 1, giving 7.
                                                val slotCount = 8 - ((groupIndex - lastGroup).inv() ushr 31)
                                                for (slot in 0 until slotCount) {
                                                    // A low byte below 128 (high bit clear) marks a full
                                                    // slot, whose element sits at groupIndex * 8 + slot.
                                                    if ((group and 0xffL) < 128L) {
                                                        onChanged.invoke(elements[(groupIndex shl 3) + slot])
                                                    }
                                                    group = group shr 8
                                                }
                                                if (slotCount != 8) {
                                                    break
                                                }
                                            }
                                            if (groupIndex == lastGroup) {
                                                break
                                            }
                                            groupIndex++
                                        }
                                    }
                                    // The set is cleared after each map's callbacks so the same
                                    // scopes are not reported on the next pass.
                                    invalidated.clear()
                                }
                            } finally {
                                // Runs even if onChanged throws, so later passes are not locked
                                // out of sending.
                                observer.sendingNotifications = false
                            }
                        }
                    }
                } while (observer.drainChanges())
                Unit
            }
            22 -> {
                val span = capture as ShaderBrushSpan
                // A shader is built only for a specified, non-empty size. Otherwise the result is
                // null.
                if (span.size != Size.Unspecified && !span.size.isEmpty()) {
                    span.shaderBrush.createShader(span.size)
                } else {
                    null
                }
            }
            23 -> {
                val owner = capture as SavedStateRegistryOwner
                owner.lifecycle.addObserver(Recreator(0, owner))
                Unit
            }
            24 -> capture as JsonObject
            25 -> {
                val runtime = capture as PolicyRuntime
                runCatching {
                    // A missing root.json, a read error or invalid JSON all end as null through
                    // runCatching. Text is read as UTF-8 with an 8192-char buffer, closed once read.
                    val stream = runtime.ctx.assets.open("root.json")
                    val reader = InputStreamReader(stream, Charsets.UTF_8)
                    Json.parseToJsonElement(BufferedReader(reader, 8192).use { it.readText() }).jsonObject
                }.getOrNull()
            }
            26 -> {
                val context = capture as Context
                // Err is returned unchanged. Ok's value is read as a JSONObject and replaced by
                // its "code" string. If "code" is missing, getString throws JSONException out of
                // invoke.
                when (val r = Account.call(context, "/invite", "{}")) {
                    is Account.R.Err -> r
                    is Account.R.Ok -> Account.R.Ok((r.v as JSONObject).getString("code"))
                    else -> {
                        `Arrangement$$ExternalSyntheticLambda0`.`m$1`()
                        null
                    }
                }
            }
            27 -> (capture as Array<*>).iterator()
            28 -> capture as ViewParent
            else -> {
                // The hash covers the descriptor together with its type parameter descriptors.
                val impl = capture as SerialDescriptorImpl
                Platform_commonKt.hashCodeImpl(impl, impl.typeParametersDescriptors)
            }
        }
    }
}
