/*
 * Draws an app update offer inside a column. A row holds an icon disc and a column with the
 * version title and the first non-blank line of the release notes. Below that come an error line
 * when the update has failed, a spacer, and a primary button. The button label comes from
 * WindowsKt.updateButton applied to the current progress. Progress is read from a MutableState
 * during composition, so a change in progress recomposes this content. busy disables the button.
 */
package app.zalretia.ui

import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.`Alignment$Companion`
import androidx.compose.ui.`Modifier$Companion`
import androidx.compose.ui.node.`ComposeUiNode$Companion`
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.DpKt
import app.zalretia.net.`AppUpdate$Offer`
import app.zalretia.net.`AppUpdate$Progress`
import app.zalretia.net.`AppUpdate$Progress$Failed`
import app.zalretia.net.Content

class UpdateOfferLambda(
    val tag: String,
    val busy: Boolean,
    val onClick: () -> Unit,
    val offer: `AppUpdate$Offer`,
    val progress: MutableState<`AppUpdate$Progress`>
) : Function3<ColumnScopeInstance, GapComposer, Int, Unit> {

    override operator fun invoke(scope: ColumnScopeInstance, composer: GapComposer, changed: Int) {
        // The body runs only when composer.shouldExecute allows it. Otherwise the whole group is
        // skipped.
        if (composer.shouldExecute(changed and 1, changed and 17 != 16)) {
            // Row: the icon disc and, next to it, the title column
            val rowPolicy = RowKt.rowMeasurePolicy(SizeKt.Start, `Alignment$Companion`.CenterVertically, composer, 48)
            val hashCode = composer.compositeKeyHashCode.hashCode()
            val map = composer.currentCompositionLocalScope()
            val companion = `Modifier$Companion`.`$$INSTANCE`
            val modifier = AbsoluteAlignment.materializeModifier(composer, companion)
            val factory = `ComposeUiNode$Companion`.Constructor
            // The row node is created on first insertion and reused after that. Its policy,
            // locals, key hash and modifier are set on it in this order.
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(factory)
            } else {
                composer.useNode()
            }
            val setMeasurePolicy = `ComposeUiNode$Companion`.SetMeasurePolicy
            Updater.set_impl(composer, rowPolicy, setMeasurePolicy)
            val setLocals = `ComposeUiNode$Companion`.SetResolvedCompositionLocals
            Updater.set_impl(composer, map, setLocals)
            val setKeyHash = `ComposeUiNode$Companion`.SetCompositeKeyHash
            Updater.set_impl(composer, hashCode, setKeyHash)
            val deactivatedAssertion = `ComposeUiNode$Companion`.ApplyOnDeactivatedNodeAssertion
            Updater.reconcile_impl(composer, deactivatedAssertion)
            val setModifier = `ComposeUiNode$Companion`.SetModifier
            Updater.set_impl(composer, modifier, setModifier)
            // The disc is drawn with Night.trail, size 52 and a lambda from LandscapeKt.
            WindowsKt.IconDisc_vJenqF0(Night.trail, 52.0f, LandscapeKt.`lambda$1226738833`, composer, 432, 0)

            // Title column, padded from the icon at the start
            val padded = SizeKt.`padding_qDBjuR0$default`(companion, 14.0f, 0.0f, 0.0f, 0.0f, 14)
            val columnPolicy = ColumnKt.columnMeasurePolicy(SizeKt.Top, `Alignment$Companion`.Start, composer, 0)
            val columnHashCode = composer.compositeKeyHashCode.hashCode()
            val columnMap = composer.currentCompositionLocalScope()
            val columnModifier = AbsoluteAlignment.materializeModifier(composer, padded)
            // The row is still open here, so this column node becomes its second child, after the
            // disc.
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode(factory)
            } else {
                composer.useNode()
            }
            Updater.set_impl(composer, columnPolicy, setMeasurePolicy)
            Updater.set_impl(composer, columnMap, setLocals)
            Updater.set_impl(composer, columnHashCode, setKeyHash)
            Updater.reconcile_impl(composer, deactivatedAssertion)
            Updater.set_impl(composer, columnModifier, setModifier)
            val template = Content.t("upd.out", "Вышла версия %s")
            val name = offer.name
            // Keeps the version on the same line as the word before it
            val title = String.format(template, name).replace(" $name", "\u00a0$name")
            TextKt.Text_Nvy7gAk(
                title, null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0,
                TextStyle.`copy_p1EtxEg$default`(WindowsKt.h2, 0L, DpKt.getSp(21), null, null, 0L, 0L, null, 16777213),
                composer, 0, 0, 131070
            )
            val notes = offer.notes
            // Null notes, or notes made only of blank lines, give null, and then no notes line is
            // drawn.
            val firstNonEmptyLine = notes?.lineSequence()?.firstOrNull { it.isNotBlank() }
            if (firstNonEmptyLine != null) {
                composer.startReplaceGroup(789791459)
                // Drops leading bullet marks from the first line of the notes
                val line = firstNonEmptyLine.trim().trimStart('\u2022', '-', '\u2014', ' ')
                TextKt.Text_Nvy7gAk(
                    line, null, 0L, 0L, 0L, null, 0L, 2, false, 1, 0,
                    TextStyle.`copy_p1EtxEg$default`(
                        WindowsKt.small, 0L, DpKt.getSp(17), null, null, 0L,
                        DpKt.getSp(24), null, 16646141
                    ),
                    composer, 0, 24960, 110590
                )
                composer.end(false)
            } else {
                // An empty group with its own key keeps the slot layout the same shape when there
                // are no notes.
                composer.startReplaceGroup(789791458)
                composer.end(false)
            }
            // The first end closes the column and the second closes the row. They must match the
            // two startReusableNode calls in reverse order.
            composer.end(true)
            composer.end(true)

            // Only a Failed progress shows a message. Every other progress state leaves the red
            // line out.
            val failed = progress.value as? `AppUpdate$Progress$Failed`
            if (failed == null) {
                composer.startReplaceGroup(1987854392)
                composer.end(false)
            } else {
                composer.startReplaceGroup(1987854393)
                val text = failed.text
                val style = TextStyle.`copy_p1EtxEg$default`(
                    WindowsKt.small, Signal.danger, 0L, null, null, 0L, 0L, null, 16777214
                )
                // The error text is drawn in Signal.danger with 12 of top padding.
                TextKt.Text_Nvy7gAk(
                    text, SizeKt.`padding_qDBjuR0$default`(companion, 0.0f, 12.0f, 0.0f, 0.0f, 13), 0L,
                    0L, 0L, null, 0L, 0, false, 0, 0, style, composer, 48, 0, 131068
                )
                composer.end(false)
            }
            SizeKt.Spacer(composer, SizeKt.height_3ABfNKs(companion, 16.0f))
            val label = WindowsKt.updateButton(progress.value)
            // The button is enabled only while busy is false. tag is passed along with the label.
            WindowsKt.PrimaryButton(label, tag, !busy, false, onClick, composer, 0, 8)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
