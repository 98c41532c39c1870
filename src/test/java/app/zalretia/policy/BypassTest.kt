/*
 * Unit tests for Bypass.parse and the stopped() extension. A valid shared list keeps its apps in
 * the given order along with its recent entries. A list that breaks any single rule throws
 * IllegalArgumentException as a whole, and the stop list covers whole package families.
 */
package app.zalretia.policy

import app.zalretia.policy.Bypass.stopped
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BypassTest {
    private fun parse(s: String) = Bypass.parse(Json.parseToJsonElement(s))

    @Test
    fun sharedListIsValidated() {
        val shared = parse(
            """{"schema":1,"apps":[{"p":"ru.bank.app","n":"Банк"},{"p":"ru.gosuslugi.pos","n":"Госуслуги"}],
                "recent":[{"p":"ru.bank.app","n":"Банк","d":"2026-12-01"}]}"""
        )
        assertEquals(listOf("ru.bank.app", "ru.gosuslugi.pos"), shared.apps.map { it.p })
        assertEquals("2026-12-01", shared.recent.single().d)
    }

    @Test
    fun malformedListsAreRefusedWhole() {
        // Each case breaks one rule: an unknown schema, apps out of order, a duplicate package, a
        // wildcard, an empty name, a recent entry absent from apps, a date not in year-month-day
        // form, and a package caught by the stop list.
        for (bad in listOf(
            """{"schema":2,"apps":[]}""",
            """{"schema":1,"apps":[{"p":"ru.b.app","n":"B"},{"p":"ru.a.app","n":"A"}]}""",
            """{"schema":1,"apps":[{"p":"ru.a.app","n":"A"},{"p":"ru.a.app","n":"A"}]}""",
            """{"schema":1,"apps":[{"p":"ru.a.*","n":"A"}]}""",
            """{"schema":1,"apps":[{"p":"ru.a.app","n":""}]}""",
            """{"schema":1,"apps":[{"p":"ru.a.app","n":"A"}],"recent":[{"p":"ru.b.app","n":"B","d":"2026-01-01"}]}""",
            """{"schema":1,"apps":[{"p":"ru.a.app","n":"A"}],"recent":[{"p":"ru.a.app","n":"A","d":"1.1.2026"}]}""",
            """{"schema":1,"apps":[{"p":"org.telegram.messenger","n":"Telegram"}]}""",
        )) {
            // The offending input is passed as the message, so a case that fails to throw names
            // itself.
            assertThrows(bad, IllegalArgumentException::class.java) { parse(bad) }
        }
    }

    @Test
    fun stopListKeepsWholeFamiliesOut() {
        // True for the first three packages, false for the last two, which fall outside the
        // stopped families.
        assertTrue("org.telegram.messenger".stopped())
        assertTrue("com.myuon.app".stopped())
        assertTrue("android".stopped())
        assertFalse("com.wirex".stopped())
        assertFalse("ru.bank.app".stopped())
    }
}
