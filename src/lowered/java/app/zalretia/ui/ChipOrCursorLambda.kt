/*
 * A composable lambda that draws one of two things, picked by the constructor used. The String
 * constructor sets kind 0, and invoke draws a chip from the text and packed value. The Modifier
 * constructor sets kind 1, and invoke draws the default text cursor handle. The handle is wrapped
 * in a minimum-size Box when packed is not the special unspecified value, and drawn with the
 * modifier directly when it is. The constructor also fixes what target holds, and invoke relies on
 * that when it casts.
 */
package app.zalretia.ui

import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.text.AndroidCursorHandle_androidKt
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.`Alignment$Companion`
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.`ComposeUiNode$Companion`

class ChipOrCursorLambda : Function2<GapComposer, Int, Unit> {
    /**
     * 0 means chip and 1 means cursor handle. Only the constructors set it, and invoke sends every
     * value other than 0 to the cursor-handle branch.
     */
    val kind: Int
    val packed: Long
    /**
     * Holds the String for kind 0 and the Modifier for kind 1. invoke casts by kind, so a mismatch
     * would throw ClassCastException.
     */
    val target: Any

    constructor(packed: Long, modifier: Modifier) {
        kind = 1
        this.packed = packed
        target = modifier
    }

    constructor(text: String, packed: Long, ignored: Int) {
        kind = 0
        target = text
        this.packed = packed
    }

    override operator fun invoke(composer: GapComposer, changed: Int) {
        when (kind) {
            0 -> {
                // The chip gets a fixed flag value from Updater.updateChangedFlags(1) rather than
                // the incoming changed.
                WindowsKt.Chip_RPmYEkk(target as String, packed, composer, Updater.updateChangedFlags(1))
            }

            else -> {
                val modifier = target as Modifier
                // The body runs only when composer.shouldExecute allows it. Otherwise the group is
                // skipped whole.
                if (composer.shouldExecute(changed and 1, changed and 3 != 2)) {
                    // The packed value holds two float sizes; all NaN bits mean "unspecified"
                    if (packed != 9205357640488583168L) {
                        // The two branches use different replace-group keys, so switching between
                        // sized and unsized never reuses the other branch's slots.
                        composer.startReplaceGroup(-1244013944)
                        // Box bounded below by the packed width and height, holding the cursor handle
                        val sized = SizeKt.`requiredSizeIn_qDBjuR0$default`(
                            modifier,
                            Float.fromBits((packed shr 32).toInt()),
                            Float.fromBits((packed and 0xFFFFFFFFL).toInt()),
                            0.0f,
                            0.0f,
                            12
                        )
                        // The child is placed at top center, and the Box does not pass its minimum
                        // constraints on to it.
                        val policy = BoxKt.maybeCachedBoxMeasurePolicy(`Alignment$Companion`.TopCenter, false)
                        val hashCode = composer.compositeKeyHashCode.hashCode()
                        val map = composer.currentCompositionLocalScope()
                        val materialized = AbsoluteAlignment.materializeModifier(composer, sized)
                        val factory = `ComposeUiNode$Companion`.Constructor
                        // A node is created while inserting and reused otherwise. The Updater
                        // setters must run after that, on the current node.
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(factory)
                        } else {
                            composer.useNode()
                        }
                        Updater.set_impl(composer, policy, `ComposeUiNode$Companion`.SetMeasurePolicy)
                        Updater.set_impl(composer, map, `ComposeUiNode$Companion`.SetResolvedCompositionLocals)
                        Updater.set_impl(composer, hashCode, `ComposeUiNode$Companion`.SetCompositeKeyHash)
                        Updater.reconcile_impl(composer, `ComposeUiNode$Companion`.ApplyOnDeactivatedNodeAssertion)
                        Updater.set_impl(composer, materialized, `ComposeUiNode$Companion`.SetModifier)
                        // The handle gets no modifier of its own here, because the caller's
                        // modifier and the size bounds already sit on the Box.
                        AndroidCursorHandle_androidKt.DefaultCursorHandle(null, composer, 0, 1)
                        // end(true) closes the Box node and end(false) closes the replace group.
                        // They must match the starts above, or the composer's group structure is
                        // corrupted.
                        composer.end(true)
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(-1243644858)
                        // In the unspecified case no Box is made, and the caller's modifier goes
                        // straight to the handle.
                        AndroidCursorHandle_androidKt.DefaultCursorHandle(modifier, composer, 0, 0)
                        composer.end(false)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
