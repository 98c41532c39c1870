/*
 * Two composable lambdas share this class, and variant picks between them. Variant 0 fills a
 * column with a loading text while summary is null, then with a lazy list whose content lambda is
 * remembered. Any other variant draws an item: a 20 dp spacer, then an invite card or an invite
 * button, then a centred free-seats line. Both paths pass the captured scope, context, function,
 * state and state1 on to inner lambdas. The item also reads state.value to choose between card and
 * button.
 */
package app.zalretia.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpKt
import app.zalretia.net.Account.Summary
import app.zalretia.net.Content
import kotlin.math.MathKt
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope

/**
 * variant is fixed by the public constructors: 0 for the column content and 1 for the item. invoke
 * treats any non-zero value as the item.
 */
class FamilyColumnOrFooterLambda private constructor(
    val variant: Int,
    val summary: Summary?,
    val scope: CoroutineScope,
    val context: Context,
    val index: Int,
    val function: (Any?) -> Unit,
    val state: MutableState<String?>,
    val state1: MutableState<Boolean>,
) : Function3<Any?, Any?, Any?, Unit> {
    /**
     * Both public constructors take the same values in a different parameter order. That order
     * alone decides which variant a call site gets; this one gives 1.
     */
    constructor(
        summary: Summary?,
        index: Int,
        function: (Any?) -> Unit,
        scope: CoroutineScope,
        context: Context,
        state: MutableState<String?>,
        state1: MutableState<Boolean>,
    ) :
        this(1, summary, scope, context, index, function, state, state1)

    /**
     * Variant 0 reads summary only to choose between loading and the list, and hands every
     * captured value to the list content lambda.
     */
    constructor(
        summary: Summary?,
        scope: CoroutineScope,
        context: Context,
        index: Int,
        function: (Any?) -> Unit,
        state: MutableState<String?>,
        state1: MutableState<Boolean>,
    ) :
        this(0, summary, scope, context, index, function, state, state1)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(receiver: Any?, composerArg: Any?, flags: Any?): Unit {
        val unit = Unit
        // Identity sentinel for a slot that has never been written, so each remembered lambda is
        // built on first composition.
        val empty = Composer.Empty
        when (variant) {
             0 -> {
                 // Column content: a loading text until the summary is known, then the list
                 val instance = receiver as ColumnScopeInstance
                 val composer = composerArg as GapComposer
                 var dirty = flags as Int
                 // When the caller's flags carry no verdict on the receiver (bits 0x6 clear), the
                 // receiver is compared here and marked 0x4 if it changed or 0x2 if not.
                 if (dirty and 0x6 == 0) {
                     dirty = dirty or (if (composer.changed(instance)) 0x4 else 0x2)
                 }
                 // With flags 0x10 and an unchanged receiver, dirty becomes 0x12 and the masked
                 // test is false, so skipping is allowed. With flags 0, dirty becomes 0x2 and the
                 // test is true.
                 if (composer.shouldExecute(dirty and 0x1, dirty and 0x13 != 0x12)) {
                     val s = summary
                     if (s == null) {
                         // Each outcome opens its own keyed group, so loading and loaded output
                         // never share the same group.
                         composer.startReplaceGroup(-107889403)
                         TextKt.Text_Nvy7gAk(Content.t("more.loading", "Загружаем…"), null, 0L, 0L, 0L, null, 0L, 0, false, 0, 0, small, composer, 0, 12582912, 131070)
                         composer.end(false)
                     } else {
                         composer.startReplaceGroup(-107757746)
                         composer.end(false)
                         val column = ColumnScopeInstance.`weight$default`(instance)
                         // The non-short-circuit or runs every comparison on each pass. The list
                         // lambda is rebuilt when any of these five values changes, while state
                         // and state1 are captured but never compared.
                         val changedAny = composer.changedInstance(s) or composer.changedInstance(scope) or
                             composer.changedInstance(context) or composer.changed(index) or composer.changed(function)
                         var remembered = composer.rememberedValue()
                         if (changedAny || remembered === empty) {
                             val lambda = WindowsLambda58(s, index, function, scope, context, state, state1)
                             composer.updateRememberedValue(lambda)
                             remembered = lambda
                         }
                         MathKt.LazyColumn(0x0, 0x1fe, null, null, null, null, null, composer, null, column, remembered as (Any?) -> Unit, false, false)
                     }
                 }
                 else {
                     // When shouldExecute declines, skipToGroupEnd keeps the output from the
                     // previous pass.
                     composer.skipToGroupEnd()
                 }
                 return (unit)
             }
             else -> {
                 // List item: invite card or button, then the free seats text
                 val composer = composerArg as GapComposer
                 val changed = flags as Int
                 if (composer.shouldExecute(changed and 0x1, changed and 0x11 != 0x10)) {
                     // summary must be non-null here, or !! throws. The result is clamped at zero:
                     // seats 5 with index 3 gives 2, and index 7 gives 0 rather than -2.
                     val seatsLeft = max(((summary)!!.seats - (index)), 0x0)
                     val companion = Modifier
                     SizeKt.Spacer(composer, SizeKt.height_3ABfNKs(companion, 20.0f))
                     val fresh = state.value
                     // A non-null state value wins over the seat count, so the card shows even
                     // when seatsLeft is 0.
                     if (fresh != null) {
                         composer.startReplaceGroup(-1414890815)
                         InviteCard(fresh, function, composer, 0x0)
                         composer.end(false)
                     }
                     else if (seatsLeft > 0x0) {
                         composer.startReplaceGroup(-1414888482)
                         val label = Content.t("more.invite", "Пригласить близкого")
                         // Only scope and context are compared, so a different state or state1
                         // object alone does not rebuild the click lambda.
                         val changedAny = composer.changedInstance(scope) or composer.changedInstance(context)
                         var remembered = composer.rememberedValue()
                         if (changedAny || remembered === empty) {
                             remembered = WindowsLambda108(scope, context, state, state1)
                             composer.updateRememberedValue(remembered)
                         }
                         PrimaryButton(label, null, false, false, remembered as () -> Unit, composer, 0x0, 0xe)
                         composer.end(false)
                     }
                     else {
                         // An empty keyed group stands for the case with neither card nor button.
                         composer.startReplaceGroup(-911479814)
                         composer.end(false)
                     }
                     val seatsText = if (seatsLeft > 0x0) {
                         val format = Content.t("fam.free_left", "Свободно ещё %d %s")
                         // Russian plural form of "seat" for the count
                         val lastDigit = seatsLeft % 10
                         // Worked cases: 1 and 21 give место. 11 fails the %100 test and falls
                         // through to мест. 3 and 22 give места. 12 to 14 give мест. 5 gives мест.
                         // A count of 0 never reaches this code.
                         val noun = if (lastDigit == 1 && seatsLeft % 100 != 11) {
                             "место"
                         } else if (2 <= lastDigit && lastDigit < 5) {
                             val lastTwoDigits = seatsLeft % 100
                             if (12 > lastTwoDigits || lastTwoDigits >= 15) "места" else "мест"
                         } else {
                             "мест"
                         }
                         // String.format uses the default locale, and the default pattern takes
                         // the count first, then the noun.
                         String.format(format, seatsLeft, noun)
                     }
                     else {
                         Content.t("fam.full", "Все места заняты. Освободите место, чтобы пригласить.")
                     }
                     // The style is a copy of small with two sp values set to 17 and 24.
                     val style = TextStyle.`copy_p1EtxEg$default`(small, 0L, DpKt.getSp(17), null, null, 0L, DpKt.getSp(24), null, 16646141)
                     TextKt.Text_Nvy7gAk(seatsText, SizeKt.`padding_qDBjuR0$default`(SizeKt.fillMaxWidth(companion, 1.0f), 0.0f, 10.0f, 0.0f, 16.0f, 5), 0L, 0L, 0L, TextAlign.Center, 0L, 0, false, 0, 0, style, composer, 0x30, 0, 130044)
                 }
                 else {
                     composer.skipToGroupEnd()
                 }
                 return (unit)
             }
         }
    }
}
