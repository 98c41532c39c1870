/*
 * Runs one of seven composable bodies, chosen by kind. first and second carry that body's two
 * arguments. number is a price in the kind 0 body and a saved changed mask in every other body.
 * Each call casts its two parameters to the composer and the changed mask, forwards them to one
 * Compose call, and returns Unit.
 */
package app.zalretia.ui

import androidx.compose.animation.core.Transition
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.text.AnnotatedStringResolveInlineContentKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import app.zalretia.net.Account
import app.zalretia.net.Content

// Several composable lambdas merged into one class; kind selects which body runs.
class ConfirmTextOrRestartLambda(
    val number: Int,
    val kind: Int,
    val first: Any?,
    val second: Any?
) : Function2<Any?, Any?, Any?> {
    /**
     * p1 must be a GapComposer and p2 an Int. Any other type throws ClassCastException at the
     * cast, before any branch runs.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as GapComposer
        val changed = p2 as Int
        when (this.kind) {
            0 -> {
                val offer = first as Account.Offer
                val planName = second as String
                // The text is emitted when bit 0 of changed is set or its two low bits are
                // anything but 2. Otherwise skipToGroupEnd leaves the previously emitted text in
                // place.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // Example: an offer titled Pro, planName "год" and number 990 give the title
                    // in guillemets, then "на год", then rub(990), a blank line and the
                    // confirmation body looked up under pay.confirm_body.
                    TextKt.Text_Nvy7gAk(
                        "«${offer.title}» на $planName — ${rub(number)}.\n\n" +
                                Content.t("pay.confirm_body", "Реквизиты и инструкцию пришлём в «Сообщения». Когда перевод придёт, подписка продлится сама — вводить ничего не нужно."),
                        null,
                        0L,
                        0L,
                        0L,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        small,
                        composer,
                        0,
                        12582912,
                        131070
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }

            1 -> {
                val transition = first as Transition<Any?>
                val target = second as Int
                // Kinds 1 to 5 call a library composable again with number as its changed mask,
                // with bit 0 ORed in before updateChangedFlags processes it.
                transition.`animateTo$animation_core`(target, composer, Updater.updateChangedFlags(number or 1))
                return Unit
            }

            2 -> {
                val modifier = first as Modifier
                val draw = second as Function1<*, *>
                ImageKt.Canvas(modifier, draw, composer, Updater.updateChangedFlags(number or 1))
                return Unit
            }

            3 -> {
                val text = first as AnnotatedString
                val inlineContent = second as List<*>
                AnnotatedStringResolveInlineContentKt.InlineChildren(
                    text,
                    inlineContent,
                    composer,
                    Updater.updateChangedFlags(number or 1)
                )
                return Unit
            }

            4 -> {
                val value = first as ProvidedValue<*>
                val content = second as ComposableLambdaImpl
                Updater.CompositionLocalProvider(value, content, composer, Updater.updateChangedFlags(number or 1))
                return Unit
            }

            5 -> {
                // The array cast is unchecked, so a wrong element type fails only where an element
                // is used.
                val values = first as Array<ProvidedValue<*>>
                val content = second as Function2<*, *, *>
                Updater.CompositionLocalProvider(values, content, composer, Updater.updateChangedFlags(number or 1))
                return Unit
            }

            else -> {
                val content = first as ComposableLambdaImpl
                // content receives second as its single argument. Here bit 0 is ORed onto the
                // result of updateChangedFlags rather than onto number.
                content.invoke(second, composer, Updater.updateChangedFlags(number) or 1)
                return Unit
            }
        }
    }
}
