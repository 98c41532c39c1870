/*
 * Dispatches one of several no-argument actions chosen by classId: refreshing the main activity,
 * requesting focus, fetching context-menu data, flushing pending focus invalidations, building a
 * content-capture cache for a view, or toggling LinkService. Each instance carries its receiver,
 * and each branch casts it to the type it needs, so a classId paired with the wrong receiver
 * throws ClassCastException. The focus branch notifies the pending event nodes on the focused path
 * first and sends every leftover node Inactive, then empties both pending sets. The service branch
 * reads LinkService's shared state to choose between starting and stopping.
 */
package app.zalretia

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.view.View
import androidx.compose.foundation.FocusableNode
import androidx.compose.foundation.text.contextmenu.provider.TextContextMenuDataProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusEventModifierNode
import androidx.compose.ui.focus.FocusInvalidationManager
import androidx.compose.ui.focus.FocusStateImpl
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.node.requireLayoutNode
import androidx.compose.ui.platform.WeakCache
import androidx.core.graphics.Insets.Api29Impl
import androidx.core.view.WindowCompat.Api30Impl
import app.zalretia.net.LinkService
import app.zalretia.net.LinkService.State
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * classId picks the branch in invoke, and any value outside 0 to 4 falls to the service toggle;
 * the other parameters go straight to FunctionReferenceImpl.
 */
class MainActivityActions(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    extra: Int,
    val classId: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags, extra), () -> Any? {
    /**
     * Branches that only act return Unit; the others return their own value, which classId 4 may
     * leave null.
     */
    override fun invoke(): Any? {
        val unit = Unit
        val receiver = this.receiver
        when (classId) {
            0 -> {
                val activity = receiver as MainActivity
                activity.update()
                return unit
            }

            1 -> {
                return ((receiver as FocusableNode).focusTargetNode).requestFocus()
            }

            2 -> {
                return (receiver as TextContextMenuDataProvider).data()
            }

            // Flushes queued focus changes and always ends with focusTargetNodes and
            // focusEventNodes empty and the scheduled flag cleared, so the next change can
            // schedule a fresh pass.
            3 -> {
                val manager = receiver as FocusInvalidationManager
                val focusTargetNodes = manager.focusTargetNodes
                val focusEventNodes = manager.focusEventNodes
                val focusOwner = manager.focusOwner
                val activeFocusTargetNode = focusOwner.activeFocusTargetNode
                // Inactive is both the state sent to nodes off the focused path and the root state
                // that makes owner focus get cleared below.
                val inactive = FocusStateImpl.Inactive
                run {
                    if (activeFocusTargetNode == null) {
                        // No focused node: every pending focus event node becomes inactive.
                        val elements = focusEventNodes.elements
                        val metadata = focusEventNodes.metadata
                        // Metadata is scanned in groups of 8 slots; last is the final group index
                        // and is negative, skipping the scan, when metadata has fewer than two
                        // words.
                        val last = metadata.size - 2
                        if (last >= 0) {
                            var group = 0
                            while (true) {
                                var l = metadata[group]
                                // A group whose word fails this mask test is skipped whole;
                                // otherwise each slot whose low metadata byte is below 128 is
                                // notified.
                                if (((l.inv() shl 7) and l and -9187201950435737472L) != -9187201950435737472L) {
                                    // count is 8 for groups before last and 7 for last: with last
                                    // = 2, group 0 gives (-2).inv() = 1, ushr 31 = 0, while group
                                    // 2 gives (0).inv() = -1, ushr 31 = 1.
                                    val count = 8 - ((group - last).inv() ushr 31)
                                    for (i in 0 until count) {
                                        if ((l and 0xffL) < 128L) {
                                            (elements[(group shl 3) + i] as FocusEventModifierNode).onFocusEvent(
                                                inactive
                                            )
                                        }
                                        // Brings the next slot's byte to the low position; slot i
                                        // of a group is element (group shl 3) + i, so group 1 slot
                                        // 3 is element 11.
                                        l = l shr 8
                                    }
                                    if (count != 8) break
                                }
                                if (group == last) break
                                group++
                            }
                        }
                        return@run
                    }
                    // With a detached focused node nothing is notified, neither on the path nor in
                    // the leftover scan, yet both sets are still cleared below.
                    if (!activeFocusTargetNode.isAttached) return@run
                    if (focusTargetNodes.contains(activeFocusTargetNode)) {
                        // Runs before focusState is read, so the state sent up the path is taken
                        // after this call.
                        activeFocusTargetNode.invalidateFocus()
                    }
                    val focusedState = activeFocusTargetNode.focusState
                    if (!activeFocusTargetNode.node.isAttached) {
                        error("visitAncestors called on an unattached node")
                    }
                    // Walk the focused node and its ancestors, notifying the pending focus event nodes.
                    var layoutNode: LayoutNode? = activeFocusTargetNode.requireLayoutNode()
                    var focusTargetsPassed = 0
                    var node: Modifier.Node? = activeFocusTargetNode.node
                    while (true) {
                        if (layoutNode != null) {
                            // Layout nodes whose aggregated kinds hold neither bit of 5120 (1024
                            // or 4096) are passed over without walking their modifier chain.
                            if ((layoutNode.nodes.head.aggregateChildKindSet and 5120) != 0) {
                                while (node != null) {
                                    val kindSet = node.kindSet
                                    if ((kindSet and 5120) != 0) {
                                        if ((kindSet and 1024) != 0) {
                                            // Pending event nodes met while this count is at most
                                            // 1 receive focusedState; after a second
                                            // node with bit 1024 is passed they receive
                                            // ActiveParent.
                                            focusTargetsPassed++
                                        }
                                        if (node is FocusEventModifierNode && (focusEventNodes.contains(node))) {
                                            if (focusTargetsPassed <= 1) {
                                                node.onFocusEvent(focusedState)
                                            } else {
                                                node.onFocusEvent(FocusStateImpl.ActiveParent)
                                            }
                                            // Removed here so the leftover scan below does not
                                            // also send it Inactive.
                                            focusEventNodes.remove(node)
                                        }
                                    }
                                    node = node.parent
                                }
                            }
                            layoutNode = layoutNode.parent
                        } else {
                            break
                        }
                        // At the root the parent is null, so node becomes null and the next pass
                        // breaks.
                        node = layoutNode?.nodes?.tail
                    }
                    // Remaining focus event nodes are not on the focused path.
                    val elements = focusEventNodes.elements
                    val metadata = focusEventNodes.metadata
                    val last = metadata.size - 2
                    // Same group scan as in the no-focus case, now over only the nodes the walk
                    // did not remove.
                    if (last >= 0) {
                        var group = 0
                        while (true) {
                            var l = metadata[group]
                            if (((l.inv() shl 7) and l and -9187201950435737472L) != -9187201950435737472L) {
                                val count = 8 - ((group - last).inv() ushr 31)
                                for (i in 0 until count) {
                                    if ((l and 0xffL) < 128L) {
                                        (elements[(group shl 3) + i] as FocusEventModifierNode).onFocusEvent(
                                            inactive
                                        )
                                    }
                                    l = l shr 8
                                }
                                if (count != 8) break
                            }
                            if (group == last) break
                            group++
                        }
                    }
                }
                val activeNode = focusOwner.activeFocusTargetNode
                // Owner focus is dropped when nothing is focused after the pass or the root ended
                // Inactive.
                if (activeNode == null || focusOwner.rootFocusNode.focusState == inactive) {
                    focusOwner.clearOwnerFocus()
                }
                focusTargetNodes.clear()
                focusEventNodes.clear()
                manager.isInvalidationScheduled = false
                return unit
            }

            // On API 30+ sets the view's content-capture importance; on API 29+ wraps its session
            // with the view in a WeakCache, returning null below 29 or when no session exists.
            4 -> {
                val view = receiver as View
                val sdk = Build.VERSION.SDK_INT
                if (sdk >= 30) {
                    Api30Impl.setImportantForContentCapture(view)
                }
                if (sdk >= 29) {
                    val contentCaptureSession =
                        Api29Impl.getContentCaptureSession(view)
                    if (contentCaptureSession != null) {
                        return WeakCache(0x14, contentCaptureSession, view)
                    }
                }
                return null
            }

            else -> {
                val activity = receiver as MainActivity
                // Only ordinals 0 and 3 lead toward starting; every other state sends the stop
                // action.
                val ordinal = (LinkService.state.value as State).ordinal
                if (ordinal == 0 || ordinal == 3) {
                    val prefs = activity.getSharedPreferences(
                        "ui",
                        Context.MODE_PRIVATE
                    )
                    // On API 33+ the notification permission is asked at most once: notif_asked is
                    // saved before the launch, so the next tap goes on to the VPN step even if the
                    // user declined, while this tap does not start anything.
                    if (Build.VERSION.SDK_INT >= 33 && !prefs.getBoolean(
                            "notif_asked",
                            false
                        ) && activity.checkSelfPermission(
                            Manifest.permission.POST_NOTIFICATIONS
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        prefs.edit().putBoolean("notif_asked", true).apply()
                        activity.askNotifications.launch(
                            Manifest.permission.POST_NOTIFICATIONS
                        )
                    } else {
                        // VpnService.prepare returns an Intent while the user still has to approve
                        // the VPN and null once approved, so the service is started directly only
                        // in the null case.
                        val intent =
                            VpnService.prepare(activity)
                        if (intent != null) {
                            activity.askVpn.launch(intent)
                        } else {
                            activity.startService(
                                Intent(
                                    activity,
                                    LinkService::class.java
                                ).setAction(
                                    "start"
                                )
                            )
                        }
                    }
                } else {
                    activity.startService(
                        Intent(
                            activity,
                            LinkService::class.java
                        ).setAction(
                            "stop"
                        )
                    )
                }
                return unit
            }
        }
    }
}
