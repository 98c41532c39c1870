/*
 * Three composable lambdas share this class, picked by variant. Variant 0 is a continue link for
 * an offer, variant 2 is a send link for a payment request, and variant 1 calls MoreScreen with
 * seven stored callbacks. The seven Any? fields are untyped slots whose meaning depends on
 * variant, and invoke casts them back. Each constructor's slot assignment must therefore match the
 * casts in its branch, or a ClassCastException follows. Both link branches remember a click lambda
 * keyed on some of their inputs and attach it to padded text.
 */
package app.zalretia.ui

import android.content.Context
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import app.zalretia.net.Account.Offer
import app.zalretia.net.Account.PayRequest
import app.zalretia.net.Content
import kotlinx.coroutines.CoroutineScope

/**
 * Variant 1 reuses scope, context, payload, extra and the three state slots to hold callbacks, so
 * these names only fit variants 0 and 2.
 */
class PayLinkOrMoreScreenLambda private constructor(
    val variant: Int,
    val scope: Any?,
    val context: Any?,
    val payload: Any?,
    val extra: Any?,
    val state: Any?,
    val state1: Any?,
    val state2: Any?,
) : Function2<GapComposer, Int, Unit> {
    /**
     * Variant 2 puts request into payload and state3 into extra, matching the casts in the else
     * branch.
     */
    constructor(
        context: Context,
        state: MutableState<String>,
        state1: MutableState<String?>,
        state2: MutableState<String?>,
        state3: MutableState<String?>,
        request: PayRequest,
        scope: CoroutineScope,
   ) :
        this(2, scope, context, request, state3, state, state1, state2)

    /**
     * Variant 0 puts offer into payload and the string s into extra.
     */
    constructor(
        context: Context,
        state: MutableState<String?>,
        state1: MutableState<String?>,
        state2: MutableState<String?>,
        offer: Offer,
        s: String,
        scope: CoroutineScope,
        ) :
        this(0, scope, context, offer, s, state, state1, state2)

    /**
     * Variant 1 stores the seven callbacks in order, from scope through state2.
     */
    constructor(function: () -> Unit,
        function1: () -> Unit,
        function2: () -> Unit,
        function3: () -> Unit,
        function4: () -> Unit,
        function5: () -> Unit,
        function6: () -> Unit,
         i: Int) :
        this(1, function, function1, function2, function3, function4, function5, function6)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: GapComposer, changed: Int) {
        val empty = Composer.Empty
        val companion = Modifier
        val unit = Unit
        when (variant) {
             0 -> {
                 // "Continue" link for an offer
                 val scope = this.scope as CoroutineScope
                 val context = this.context as Context
                 val offer = payload as Offer
                 val s = extra as String
                 val state = this.state as MutableState<String?>
                 val state1 = this.state1 as MutableState<String?>
                 val state2 = this.state2 as MutableState<String?>
                 // With changed masked to 0x3, the value 0x2 makes the second argument false and
                 // allows skipping. Both 0 and 0x3 make it true.
                 if (composer.shouldExecute(changed and 0x1, changed and 0x3 != 0x2)) {
                     val label = Content.t("pay.continue", "Продолжить")
                     // The click lambda is rebuilt only when scope, context, offer or s differ. A
                     // new state object alone leaves the earlier lambda, with its earlier states,
                     // in place.
                     val changedAny = composer.changedInstance(scope) or composer.changedInstance(context) or
                         composer.changed(offer) or composer.changed(s)
                     var remembered = composer.rememberedValue()
                     if (changedAny || remembered === empty) {
                         val lambda = WindowsLambda66(context, state, state1, state2, offer, s, scope)
                         composer.updateRememberedValue(lambda)
                         remembered = lambda
                     }
                     // clickable is applied before padding, so the 12 dp padding lies inside the
                     // tap area.
                     TextKt.Text_Nvy7gAk(label, SizeKt.padding_3ABfNKs(ImageKt.`clickable_oSLSa3U$default`(companion, false, null, remembered as () -> Unit, 0xf), 12.0f), 0L, 0L, 0L, null, 0L, 0x0, false, 0, 0x0, link, composer, (0x0), 0xc00000, 0x1fffc)
                 }
                 else {
                     composer.skipToGroupEnd()
                 }
                 return (unit)
             }
             1 -> {
                 // Restart of MoreScreen with its callbacks
                 MoreScreen(scope as () -> Unit, context as () -> Unit, payload as () -> Unit, extra as () -> Unit, state as () -> Unit, state1 as () -> Unit, state2 as () -> Unit, composer, Updater.updateChangedFlags(1600951))
                 return (unit)
             }
             else -> {
                 // "Send" link for a payment request
                 val scope = this.scope as CoroutineScope
                 val context = this.context as Context
                 val request = payload as PayRequest
                 val state = this.state as MutableState<String>
                 val state1 = this.state1 as MutableState<String?>
                 val state2 = this.state2 as MutableState<String?>
                 val state3 = extra as MutableState<String?>
                 if (composer.shouldExecute(changed and 0x1, changed and 0x3 != 0x2)) {
                     val label = Content.t("pay.sent_send", "Отправить")
                     // This lambda is keyed only on scope, context and request, so neither state3
                     // nor the other states trigger a rebuild.
                     val changedAny = composer.changedInstance(scope) or composer.changedInstance(context) or
                         composer.changed(request)
                     var remembered = composer.rememberedValue()
                     if (changedAny || remembered === empty) {
                         // It is the same lambda class as in variant 0, built with state3 and
                         // request in place of offer and s.
                         remembered = WindowsLambda66(context, state, state1, state2, state3, request, scope)
                         composer.updateRememberedValue(remembered)
                     }
                     TextKt.Text_Nvy7gAk(label, SizeKt.padding_3ABfNKs(ImageKt.`clickable_oSLSa3U$default`(companion, false, null, remembered as () -> Unit, 0xf), 12.0f), 0L, 0L, 0L, null, 0L, 0x0, false, 0, 0x0, link, composer, (0x0), 0xc00000, 0x1fffc)
                 }
                 else {
                     composer.skipToGroupEnd()
                 }
                 return (unit)
             }
         }
    }
}
