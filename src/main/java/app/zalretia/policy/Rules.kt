/*
 * Evaluates a JSON policy bundle against a map of typed runtime values and chooses one outcome per
 * rule table. evaluate visits the tables in TABLES order and checks each table's shape. It then
 * tries the table's rules in order, calling eval on each rule's `when`, and the first rule that
 * holds supplies the table's `then`. A condition eval cannot interpret throws Skip, which drops
 * only that rule. A malformed table throws RejectTable, which aborts the whole evaluation.
 */
package app.zalretia.policy

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

/**
 * The bundle evaluator: picks, for each rule table, the first rule whose `when` holds against
 * the runtime context.
 */
object Rules {

    /**
     * values and matched are keyed by table name. skipped holds rule ids from every table, in the
     * order they were skipped.
     */
    data class Result(
        val values: LinkedHashMap<String, JsonElement>,
        val matched: LinkedHashMap<String, String>,
        val skipped: ArrayList<String>,
    )

    /**
     * Caught per rule in evaluate, so a bad condition never fails the table.
     */
    object Skip : Exception()

    /**
     * Nothing here catches this, so it escapes evaluate and no Result is produced.
     */
    class RejectTable(message: String? = null) : Exception(message)

    /** A resolved runtime context entry. */
    sealed interface V {
        data class B(val v: Boolean) : V

        data class I(val v: Long) : V

        data class S(val v: String) : V
    }

    /**
     * Any key under `tables` that is not listed here is ignored.
     */
    val TABLES = listOf("lane_order", "params", "branches", "screen")

    val OPS = setOf("eq", "ne", "lt", "le", "gt", "ge", "between", "in", "not_in", "prefix", "exists", "has")

    /** True ints only: strings and booleans are rejected. */
    fun JsonElement.asInt(): Long? {
        val primitive = this as? JsonPrimitive ?: return null
        // A JSON number with a fraction, such as 2.5, also yields null because longOrNull fails.
        return if (primitive.isString || primitive.booleanOrNull != null) null else primitive.longOrNull
    }

    fun JsonElement.asStr(): String? {
        val primitive = this as? JsonPrimitive ?: return null
        return if (primitive.isString) primitive.content else null
    }

    fun eval(element: JsonElement, ctx: Map<String, V>, depth: Int): Boolean {
        val obj = element as? JsonObject ?: throw Skip

        // When an object has both keys, `all` wins. An `all` holding JSON null is not a Kotlin
        // null, so it reaches the array cast and is skipped.
        val branch = obj["all"] ?: obj["any"]
        if (branch != null || "not" in obj) {
            // Nesting of all / any / not is capped; a deeper condition is skipped.
            if (depth >= 4) throw Skip
            if ("all" in obj || "any" in obj) {
                val arr = branch as? JsonArray ?: throw Skip
                // Every child is evaluated before combining, so a Skip in any child skips the rule
                // even if the result was already decided. An empty `all` is true and an empty
                // `any` is false.
                val children = arr.map { eval(it, ctx, depth + 1) }
                return if ("all" in obj) children.all { it } else children.any { it }
            }
            return !eval(obj["not"]!!, ctx, depth + 1)
        }
        if ("op" !in obj) throw Skip

        val field = obj["f"]?.asStr() ?: throw Skip
        val op = obj["op"]?.asStr() ?: throw Skip
        val operand = obj["v"] ?: throw Skip
        if (op !in OPS) throw Skip

        val actual = ctx[field]

        if (op == "exists") {
            // The operand must be a bare JSON boolean. For example, v=false matches exactly when
            // the field is absent.
            val want = ((operand as? JsonPrimitive)?.takeUnless { it.isString })?.booleanOrNull
                ?: throw Skip
            return (actual != null) == want
        }

        if (op == "has") {
            // No signal is known to this engine, so a valid `has` never matches.
            if (operand.asStr() == null) throw Skip
            return false
        }

        if (op == "eq" || op == "ne") {
            // Values only compare when they are of the same kind.
            val want: V = operand.asStr()?.let(V::S)
                ?: ((operand as? JsonPrimitive)?.takeUnless { it.isString })?.booleanOrNull?.let(V::B)
                ?: operand.asInt()?.let(V::I)
                ?: throw Skip
            // An int 5 against the string "5" is false for both eq and ne. A missing field is also
            // false for ne.
            if (actual == null || actual::class != want::class) return false
            return if (op == "eq") actual == want else actual != want
        }

        if (op in setOf("lt", "le", "gt", "ge")) {
            val b = operand.asInt() ?: throw Skip
            // A missing or non-int actual makes the condition false; it does not skip the rule.
            val a = when (actual) { is V.I -> actual.v; else -> return false }
            return when (op) {
                "lt" -> a < b
                "le" -> a <= b
                "gt" -> a > b
                else -> a >= b
            }
        }

        if (op == "between") {
            val bounds = (operand as? JsonArray)?.takeIf { it.size == 2 } ?: throw Skip
            val low = bounds[0].asInt() ?: throw Skip
            val high = bounds[1].asInt() ?: throw Skip
            val a = when (actual) { is V.I -> actual.v; else -> return false }
            // Bounds are inclusive, so [3,7] matches 7. If low is greater than high, nothing
            // matches.
            return a in low..high
        }

        if (op == "prefix") {
            val pre = operand.asStr() ?: throw Skip
            val s = when (actual) { is V.S -> actual.v; else -> return false }
            return s.startsWith(pre)
        }

        // in / not_in: only string and int values can sit in a list; any other actual does not match.
        val arr = operand as? JsonArray ?: throw Skip
        // Any list element that is not a string or int, booleans included, skips the whole rule.
        val values = arr.map {
            it.asStr()?.let(V::S)
                ?: (it.asInt()?.let(V::I) ?: throw Skip)
        }
        // So not_in with a missing field is false.
        if (actual !is V.S && actual !is V.I) return false
        val hit = actual in values
        return if (op == "in") hit else !hit
    }

    fun evaluate(doc: JsonObject, ctx: Map<String, V>): Result {
        // A missing or non-object `tables` gives an empty Result.
        val tables = doc["tables"] as? JsonObject ?: JsonObject(emptyMap())

        val values = LinkedHashMap<String, JsonElement>()
        val matched = LinkedHashMap<String, String>()
        val skipped = ArrayList<String>()

        for (table in TABLES) {
            val rulesEl = tables[table] ?: continue
            val rules = (rulesEl as? JsonArray ?: throw RejectTable("table"))
                .map { it as? JsonObject ?: throw RejectTable("rule") }
            if (rules.isEmpty()) throw RejectTable("empty")

            val ids = rules.map {
                (it["id"] as? JsonPrimitive)?.takeIf { p -> p.isString }?.content
                    ?: throw RejectTable("ids")
            }
            if (ids.toSet().size != ids.size) throw RejectTable("ids")
            // The last rule has no `when`, so it always hits. Every table that is present
            // therefore gets an entry in values and matched.
            if ("when" in rules.last()) throw RejectTable("no default")

            for (rule in rules) {
                val id = (rule["id"] as JsonPrimitive).content
                val hit = try {
                    // A rule without `when` counts as a hit.
                    rule["when"]?.let { eval(it, ctx, 0) } != false
                } catch (skip: Skip) {
                    skipped.add(id)
                    continue
                }
                if (!hit) continue

                // A param may only be overridden with a whole number.
                var then = rule["then"] ?: JsonNull
                if (table == "params" && then is JsonObject) {
                    // For example, {"a":3,"b":"x","c":1.5} keeps only {"a":3}. A non-object `then`
                    // is stored unchanged, and a missing `then` becomes JsonNull.
                    then = JsonObject(then.filterValues { it.asInt() != null })
                }
                values[table] = then
                matched[table] = id
                break
            }
        }
        return Result(values, matched, skipped)
    }
}
