/*
 * Acts as one four-argument function that picks its behaviour from classId, casting captured and
 * each argument to the type that branch needs. Branch 0 checks a policy entry against the captured
 * Context. Branch 1 runs a lazy-list item's composable content, using the composer's change bits
 * to decide whether to skip it. Every other classId resolves a typeface through the captured
 * paragraph intrinsics' font resolver.
 */
package app.zalretia.net

import android.content.Context
import android.graphics.Typeface
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontFamilyResolverImpl
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontSynthesis
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.TypefaceResult
import androidx.compose.ui.text.AndroidParagraphIntrinsics
import androidx.compose.ui.text.TypefaceDirtyTrackerLinkedList
import app.zalretia.policy.Applier
import kotlinx.serialization.json.JsonElement
import org.json.JSONObject

/** Four-argument function whose action is selected by [classId]. */
internal class AppUpdateFourArgLambdas(
    @JvmField val classId: Int,
    @JvmField val captured: Any?
) : (Any?, Any?, Any?, Any?) -> Any? {

    /**
     * The update argument is unused; this constructor always selects branch 0 with the Context as
     * the captured value.
     */
    constructor(update: AppUpdate, context: Context) : this(0, context)

    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? {
        when (classId) {
            0 -> {
                val context = captured as Context
                // p2 and p3 are ignored here; only the family name and the JSON payload matter.
                val family = p1 as String
                val payload = p4 as JsonElement
                // Both conditions must hold: any other family, or a payload that AppUpdate.accept
                // refuses, yields REJECTED.
                return if (family == "common/app" && AppUpdate.accept(context, JSONObject(payload.toString())))
                    Applier.Outcome.APPLIED
                else Applier.Outcome.REJECTED
            }
            1 -> {
                val content = captured as ComposableLambdaImpl
                val scope = p1 as LazyItemScopeImpl
                val composer = p3 as GapComposer
                var changed = p4 as Int
                // When neither bit 2 nor bit 4 says whether scope changed, the composer is asked:
                // for example, changed 0 with a changed scope becomes 4, and with an unchanged
                // scope it becomes 2.
                if ((changed and 6) == 0) {
                    changed = changed or (if (composer.changed(scope)) 4 else 2)
                }
                // The second argument is false only when bits 0x83 of changed equal 130, for
                // example changed 0x82.
                if (composer.shouldExecute(changed and 1, (changed and 0x83) != 130)) {
                    // Only bits 1 to 3, which describe scope, are passed on to the content.
                    content.invoke(scope, composer, changed and 0xe)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                val intrinsics = captured as AndroidParagraphIntrinsics
                val fontFamily = p1 as FontFamily?
                val fontWeight = p2 as FontWeight
                val fontStyle = p3 as FontStyle
                val fontSynthesis = p4 as FontSynthesis
                val result = (intrinsics.fontFamilyResolver as FontFamilyResolverImpl)
                    .resolve(fontFamily, fontWeight, fontStyle, fontSynthesis)
                val typeface: Typeface
                // A result that is not immutable is pushed onto the front of the intrinsics'
                // resolvedTypefaces list, so each call grows that list by one node.
                if (result !is TypefaceResult.Immutable) {
                    val tracker = TypefaceDirtyTrackerLinkedList(result, intrinsics.resolvedTypefaces)
                    intrinsics.resolvedTypefaces = tracker
                    typeface = tracker.typeface
                } else {
                    typeface = result.value as Typeface
                }
                return typeface
            }
        }
    }
}
