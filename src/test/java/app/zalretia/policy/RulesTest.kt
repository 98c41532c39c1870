/*
 * Tests for Rules.evaluate and Rules.eval. In each table, the first rule whose condition holds
 * supplies the value and its id goes into matched, while a rule with an unknown operator is
 * recorded in skipped and passed over. Params keep only whole numbers, and comparisons across
 * value kinds are false. A malformed exists value or nesting that is too deep throws Skip, and
 * structural faults in a table throw RejectTable for the whole bundle.
 */
package app.zalretia.policy

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class RulesTest {
    private fun doc(s: String) = Json.parseToJsonElement(s) as JsonObject

    /**
     * The first rule uses an operator the evaluator does not know; mobile-night needs cellular and
     * an hour between 0 and 6; default has no condition and catches the rest. The params rule
     * mixes a number with a string.
     */
    private val bundle = doc(
        """{"tables":{"lane_order":[
            {"id":"broken","when":{"f":"net.type","op":"matches","v":"x"},"then":["direct"]},
            {"id":"mobile-night","when":{"all":[{"f":"net.type","op":"eq","v":"cellular"},
                                                {"f":"time.hour_msk","op":"between","v":[0,6]}]},
             "then":["ss","vless"]},
            {"id":"default","then":["vless","ss"]}],
           "params":[{"id":"p","then":{"probe_ms":3000,"bad":"x"}}]}}"""
    )

    @Test
    fun firstMatchingRuleDecidesTheLaneOrder() {
        // Hour 3 lies in 0..6 on cellular, so mobile-night wins after broken is skipped.
        val night = Rules.evaluate(bundle, mapOf("net.type" to Rules.V.S("cellular"), "time.hour_msk" to Rules.V.I(3)))
        assertEquals("mobile-night", night.matched["lane_order"])
        assertEquals(Json.parseToJsonElement("""["ss","vless"]"""), night.values["lane_order"])
        // An unknown operator skips its rule and the next one is tried.
        assertEquals(listOf("broken"), night.skipped)
        // Params keep whole numbers only.
        assertEquals(doc("""{"probe_ms":3000}"""), night.values["params"])

        // Hour 12 is outside 0..6, so evaluation falls through to default.
        val day = Rules.evaluate(bundle, mapOf("net.type" to Rules.V.S("cellular"), "time.hour_msk" to Rules.V.I(12)))
        assertEquals("default", day.matched["lane_order"])
    }

    @Test
    fun operatorsCompareOnlyLikeKinds() {
        val ctx = mapOf("os.sdk" to Rules.V.I(34), "os.vendor" to Rules.V.S("xiaomi"))
        fun holds(cond: String) = Rules.eval(Json.parseToJsonElement(cond), ctx, 0)
        // os.sdk is the integer 34 and v is the string "34"; unlike kinds never compare, so even
        // ne is false.
        assertEquals(false, holds("""{"f":"os.sdk","op":"ne","v":"34"}"""))
        assertEquals(true, holds("""{"f":"os.vendor","op":"in","v":["samsung","xiaomi"]}"""))
        // A string against a number with lt is false, not an error.
        assertEquals(false, holds("""{"f":"os.vendor","op":"lt","v":5}"""))
        // memory.lane is absent from the context, so exists fails and not turns it true.
        assertEquals(true, holds("""{"not":{"f":"memory.lane","op":"exists","v":true}}"""))
        // exists takes a boolean; the string "true" makes the rule skipped.
        assertThrows(Rules.Skip::class.java) { holds("""{"f":"os.sdk","op":"exists","v":"true"}""") }
        // Nesting deeper than four levels is skipped.
        assertThrows(Rules.Skip::class.java) {
            // Five nested not levels exceed the limit of four.
            holds("""{"not":{"not":{"not":{"not":{"not":{"f":"os.sdk","op":"gt","v":1}}}}}}""")
        }
    }

    @Test
    fun malformedTablesRejectTheBundle() {
        // Rejected in turn: an empty table, an empty then on a conditioned rule, a duplicate id,
        // and a table given as an object rather than an array.
        for (tables in listOf(
            """{"lane_order":[]}""",
            """{"lane_order":[{"id":"a","when":{"f":"x","op":"exists","v":true},"then":[]}]}""",
            """{"lane_order":[{"id":"a","then":[]},{"id":"a","then":[]}]}""",
            """{"lane_order":{"id":"a"}}""",
        )) {
            assertThrows(Rules.RejectTable::class.java) {
                Rules.evaluate(doc("""{"tables":$tables}"""), emptyMap())
            }
        }
    }
}
