/*
 * Composes content for a flow row: a heading, then an inline Box holding a Chip built from value
 * and color. The heading text comes from Content.t, with a key and fallback chosen by
 * summary.status. The scope, composer and changed flags arrive untyped and are cast at the start
 * of invoke. All output is skipped when shouldExecute reports that the inputs are unchanged.
 */
package app.zalretia.ui

import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.FlowRowScopeInstance
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.VerticalAlignElement
import androidx.compose.material3.TextKt
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.node.ComposeUiNode
import app.zalretia.net.Account
import app.zalretia.net.Content

class SubscriptionChipContent(
    val summary: Account.Summary,
    val value: String,
    val color: Long,
) :
    Function3<Any?, Any?, Any?, Any?> {
    override fun invoke(
        scopeArg: Any?,
        composerArg: Any?,
        changedArg: Any?,
    ): Any? {
        val scope = scopeArg as FlowRowScopeInstance
        val composer = composerArg as GapComposer
        var changed = changedArg as Int
        // When bits 1 and 2 of changed are both clear, the scope is compared here. The code ORs in
        // 4 if composer.changed(scope) reports a change, and 2 otherwise. For example, changed 0
        // with an unchanged scope becomes 2.
        if ((changed and 6) == 0) {
            changed = changed or if (composer.changed(scope)) 4 else 2
        }
        // The second argument is false only when changed masked with 0x13 equals 18, meaning bits
        // 1 and 4 are set and bit 0 is clear. For example, changed 18 gives false and changed 2
        // gives true.
        if (composer.shouldExecute(changed and 1, (changed and 0x13) != 18)) {
            val title =
                if (summary.status == "trial") {
                    Content.t("sub.trial_head", "Пробный период")
                } else {
                    Content.t("sub.head", "Подписка")
                }
            TextKt.Text_Nvy7gAk(
                title,
                SizeKt.`padding_qDBjuR0$default`(VerticalAlignElement(), 0f, 0f, 8f, 0f, 11),
                0L,
                0L,
                0L,
                null,
                0L,
                0,
                false,
                0,
                0,
                WindowsKt.h2,
                composer,
                0,
                12585984,
                122876,
            )
            // Inline Box that hosts the status chip.
            val boxModifier = VerticalAlignElement()
            val policy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion.TopStart, false)
            val keyHash = composer.compositeKeyHashCode.hashCode()
            val locals = composer.currentCompositionLocalScope()
            val modifier = AbsoluteAlignment.materializeModifier(composer, boxModifier)
            val constructor = ComposeUiNode.Companion.Constructor
            // startReusableNode pairs with the end(true) call below. The node's properties are all
            // set before the chip is composed inside it.
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            Updater.set_impl(composer, policy, ComposeUiNode.Companion.SetMeasurePolicy)
            Updater.set_impl(composer, locals, ComposeUiNode.Companion.SetResolvedCompositionLocals)
            Updater.set_impl(composer, keyHash, ComposeUiNode.Companion.SetCompositeKeyHash)
            Updater.reconcile_impl(composer, ComposeUiNode.Companion.ApplyOnDeactivatedNodeAssertion)
            Updater.set_impl(composer, modifier, ComposeUiNode.Companion.SetModifier)
            WindowsKt.Chip_RPmYEkk(
                value,
                color,
                composer,
                0,
            )
            composer.end(true)
        } else {
            composer.skipToGroupEnd()
        }
        return Unit
    }
}
