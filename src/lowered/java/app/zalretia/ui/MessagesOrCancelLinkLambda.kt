/*
 * Implements a two-argument composable lambda that, by kind, either restarts the messages screen
 * (kind 0) or draws a clickable cancel link for a pay request (kind 1). The secondary constructors
 * pack their arguments into six untyped slots in a fixed order, and invoke casts them back slot by
 * slot, so each constructor's order must match the casts in its branch. Kind 1 remembers its click
 * handler in the composer and rebuilds it only when the scope, context or request change.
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
import androidx.compose.ui.text.TextStyle
import app.zalretia.net.Account.PayRequest
import app.zalretia.net.Content
import kotlinx.coroutines.CoroutineScope

/** Messages screen restart lambda (kind 0) or the pay request cancel link (kind 1). */
@Suppress("UNCHECKED_CAST")
class MessagesOrCancelLinkLambda private constructor(
    val kind: Int,
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val fifth: Any?,
    val sixth: Any?,
) : Function2<Any?, Any?, Any?> {

    /**
     * Slots end up as scope, context, request, state1, state2, then state last; the kind 1 branch
     * reads state from sixth, state1 from fourth and state2 from fifth, which matches this order.
     */
    constructor(context: Context, state: MutableState<*>, state1: MutableState<*>, state2: MutableState<*>,
        request: PayRequest, scope: CoroutineScope) : this(1, scope, context, request, state1, state2, state)

    /**
     * The list and five functions keep constructor order in the slots; the trailing Int is not
     * stored.
     */
    constructor(list: List<*>, function: () -> Unit, function1: Function3<*, *, *, *>, function2: Function2<*, *, *>,
        function3: Function1<*, *>, function4: Function3<*, *, *, *>, i: Int) :
        this(0, list, function, function1, function2, function3, function4)

    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {
            0 -> {
                val composer = p1 as GapComposer
                // The kind 0 branch ignores p2 and passes MessagesScreen the result of
                // Updater.updateChangedFlags(49).
                MessagesScreen(first as List<*>, second as () -> Unit, third as Function3<Any?, Any?, Any?, Unit>,
                    fourth as Function2<Any?, Any?, Unit>, fifth as Function1<Any?, Unit>,
                    sixth as Function3<Any?, Any?, Any?, Unit>, composer, Updater.updateChangedFlags(49))
            }
            else -> {
                val scope = first as CoroutineScope
                val context = second as Context
                val request = third as PayRequest
                val state = sixth as MutableState<*>
                val state1 = fourth as MutableState<*>
                val state2 = fifth as MutableState<*>
                val composer = p1 as GapComposer
                val changed = p2 as Int
                // The body runs unless the two low bits of changed are exactly 2; for example
                // changed = 2 skips to the group end, while 0 or 3 composes the link.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    val label = Content.t("pay.cancel_yes",
                        "\u041e\u0442\u043c\u0435\u043d\u0438\u0442\u044c \u0437\u0430\u044f\u0432\u043a\u0443")
                    val style = TextStyle.`copy_p1EtxEg$default`(link, Signal.danger, 0L, null, null, 0L, 0L, null,
                        16777214)
                    // Uses or rather than || so all three comparisons run on every pass and the
                    // composer reads the same slots each time.
                    val invalid = composer.changedInstance(scope) or composer.changedInstance(context) or
                        composer.changed(request)
                    var onCancel = composer.rememberedValue()
                    // The handler is rebuilt when an input changed or nothing is remembered yet
                    // (Composer.Empty); state, state1 and state2 are not compared here.
                    if (invalid || onCancel === Composer.Empty) {
                        val lambda = WindowsLambda67(context, state, state1, state2, request, scope)
                        composer.updateRememberedValue(lambda)
                        onCancel = lambda
                    }
                    val function = onCancel as () -> Unit
                    // Clickable is applied before padding 12 on every side, so the padded area
                    // also lies inside the click target.
                    TextKt.Text_Nvy7gAk(label,
                        SizeKt.padding_3ABfNKs(ImageKt.`clickable_oSLSa3U$default`(Modifier, false, null, function, 15),
                            12f), 0L, 0L, 0L, null, 0L, 0, false, 0, 0, style, composer, 0, 0, 131068)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
        return Unit
    }
}
