package app.zalretia.ui

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import app.zalretia.MainActivity
import app.zalretia.Ui
import app.zalretia.Ui.awaitText
import app.zalretia.Ui.tap
import app.zalretia.net.Account
import app.zalretia.net.AuthApi
import app.zalretia.net.Content
import app.zalretia.net.DeviceIdentity
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import stubs.Start
import stubs.StubServer
import stubs.StubServices
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RenewScreenTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val server = StubServer.get()
    private lateinit var account: StubServices.Account
    private lateinit var device: String

    /** A device paired for real with a fresh account of the stand-in (which answers unpaid). */
    @Before
    fun pair() {
        Account._summary.value = null
        Content._messages.value = emptyList()
        val email = "renew-${System.nanoTime()}@mail.example"
        val api = AuthApi(DeviceIdentity(app))
        api.requestPairCode(email)
        api.confirmPairCode(email, server.services.letters.getValue(email))
        account = server.services.accounts.getValue(email)
        device = DeviceIdentity(app).deviceId!!
    }

    /** Starts the app and opens Renew from More's status card ([button]). */
    private fun renew(button: String = "Продлить"): MainActivity {
        val activity = Ui.launch()
        tap(activity, "Ещё")
        assertTrue(awaitText(activity, button))
        tap(activity, button)
        assertTrue(awaitText(activity, "Один"))
        return activity
    }

    /** More → Продлить → the year → continue → card transfer confirmed: the open request shows. */
    @Test
    fun aPlanChosenForTheYearOpensACardTransferRequest() {
        val activity = renew()
        assertTrue(Start.texts(activity).containsAll(listOf("Семья", "Продолжить · 299\u00a0₽", "Есть код оплаты")))
        // The year lists only plans sold for a year, and the switch tells what it saves.
        tap(activity, "на месяц")
        tap(activity, "на год · −17\u00a0%")
        assertFalse("Семья" in Start.texts(activity))
        tap(activity, "Продолжить · 2\u00a0990\u00a0₽")
        assertTrue(Start.texts(activity).containsAll(listOf("Один · на год", "Звёздами в Telegram")))
        tap(activity, "Перевод на карту")
        assertTrue(Start.texts(activity).any { it.startsWith("«Один» на год — 2\u00a0990\u00a0₽.") })
        tap(activity, "Продолжить")
        assertTrue(awaitText(activity, "Ждём перевод"))
        val pay = account.payRequest!!
        assertEquals("year", pay.getString("period"))
        val kop = "%02d".format(pay.getInt("amount_kop") % 100)
        assertTrue(Start.texts(activity).containsAll(listOf("№" + pay.getLong("id"), "2\u00a0990,$kop\u00a0₽", "2990,$kop", "Ждём реквизиты")))
        Start.screenshot(activity, File(System.getProperty("stubs.dir"), "../target/renew.png"))
    }

    @Test
    fun theYearSavesAgainstTwelveMonthsAndPricesAreInRubles() {
        fun offer(month: Int, year: Int?) = Account.Offer("p", "P", 1, month, year, false)
        assertEquals(17, saving(offer(299, 2990)))
        assertNull(saving(offer(299, null)))
        // A year that costs twelve months or more saves nothing.
        assertNull(saving(offer(100, 1200)))
        assertEquals("1\u00a0234\u00a0₽", rub(1234).replace('\u202f', '\u00a0'))
    }

    /** The billing stand-in refuses every code: the reason shows, the code stays, nothing is done. */
    @Test
    fun aRefusedCodeKeepsTheInputAndTellsWhy() = runBlocking {
        val input = mutableStateOf(" 1234-5678 ")
        val message = mutableStateOf<String?>(null)
        var done = false
        applyCode(app, input, { done = true }, message)
        assertEquals("Код не подходит или уже использован.", message.value)
        assertEquals(" 1234-5678 ", input.value)
        assertFalse(done)
        assertEquals(0L, account.paidUntil)
    }

    /** Once the operator's details came the request asks for the transfer; reported, it is checked; cancelled, More shows. */
    @Test
    fun anOpenRequestIsReportedSentThenCancelled() {
        account.payRequest = JSONObject().put("id", 7).put("plan", "solo").put("title", "Один").put("period", "month")
            .put("amount", 299).put("said_sent", false).put("amount_kop", 29917)
        val activity = renew("Открыть заявку")
        // The operator writes after the start's fetch.
        server.services.chats.getOrPut(device) { ArrayList() }.add(server.services.message("Реквизиты по заявке №7: карта 2200 0000 0000 0000", "us"))
        // The details come in Messages: a tap on a step opens it, back returns to the request.
        assertTrue(awaitText(activity, "Ждём реквизиты"))
        tap(activity, "Ждём реквизиты")
        assertTrue(awaitText(activity, "карта 2200"))
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(awaitText(activity, "Реквизиты пришли"))
        assertTrue(Start.texts(activity).containsAll(listOf("Реквизиты", "Реквизиты по заявке №7: карта 2200 0000 0000 0000", "299,17\u00a0₽")))
        tap(activity, "Я перевёл")
        Ui.type(activity, "Иван И.")
        tap(activity, "Отправить")
        assertTrue(awaitText(activity, "Проверяем перевод"))
        assertEquals("Иван И.", account.payRequest!!.getString("sender"))
        tap(activity, "Отменить заявку")
        assertTrue(awaitText(activity, "Отменить заявку?"))
        tap(activity, "Отменить заявку", last = true)
        assertTrue(awaitText(activity, "Продлить"))
        assertNull(account.payRequest)
        assertEquals(0L, account.paidUntil)
    }
}
