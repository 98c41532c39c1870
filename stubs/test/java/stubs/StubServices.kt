/*
 * Stand-in for the account, sign-in, chat and bypass-request services behind backend.example,
 * service.example and server.example; part of StubServer. Accounts, devices, seats, invites, chat
 * messages and bypass requests are kept and answered for real. Sign-in and billing are plain stand-ins:
 * the e-mail "letter" is kept in [letters] instead of being sent, and billing always answers unpaid
 * (no voucher or payment makes a subscription paid); only a test may set [Account.paidUntil].
 * Offers are a fixed stand-in price list; a card-transfer pay request is kept per account (opened,
 * reported sent, cancelled) and shown in the summary, and never marks the account paid.
 */
package stubs

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class StubServices(private val server: StubServer) {
    class Account(val email: String) {
        val devices = ArrayList<String>()
        var seats = 1
        var plan = "none"
        @Volatile var paidUntil = 0L
        val invites = HashSet<String>()
        /** The open pay request as the summary shows it: {id, plan, title, period, amount, said_sent, amount_kop}. */
        @Volatile var payRequest: JSONObject? = null
    }

    /** The stand-in price list: plan, title, seats, month and year prices in rubles. */
    private val offers = listOf(
        JSONObject().put("plan", "solo").put("title", "Один").put("seats", 1).put("month", 299).put("year", 2990),
        JSONObject().put("plan", "family").put("title", "Семья").put("seats", 5).put("month", 499).put("year", JSONObject.NULL),
    )

    /** The last code "sent" to each e-mail address (lowercased). */
    val letters = ConcurrentHashMap<String, String>()
    val accounts = ConcurrentHashMap<String, Account>()
    private val accountOf = ConcurrentHashMap<String, Account>()
    /** Chat messages per device: {id, text, at, read, from}. */
    val chats = ConcurrentHashMap<String, MutableList<JSONObject>>()
    /** Bypass requests per device: {id, package, name, state, created}. */
    val bypassRequests = ConcurrentHashMap<String, MutableList<JSONObject>>()
    private val ids = AtomicLong(1)
    private val random = SecureRandom()

    private fun ok(o: Any = JSONObject()) = StubServer.Reply(200, o.toString())
    private fun err(status: Int, detail: String) = StubServer.Reply(status, JSONObject().put("detail", detail).toString())

    fun route(c: StubServer.Call): StubServer.Reply? {
        val p = c.path
        if (c.method != "POST") return null
        if (c.host == "backend.example" && p.startsWith("/v1/auth/")) return auth(p.removePrefix("/v1/auth/"), JSONObject(String(c.body)))
        val device = c.device ?: return null
        val rest = p.removePrefix("/v1/devices/$device")
        if (rest == p) return null
        if (c.host !in setOf("service.example", "server.example", "backend.example")) return null
        val body = if (c.body.isEmpty()) JSONObject() else JSONObject(String(c.body))
        return when (c.host) {
            "service.example" -> account(device, rest, body)
            "server.example" -> chat(device, rest, body)
            "backend.example" -> bypass(device, rest, body)
            else -> null
        }
    }

    private fun auth(step: String, b: JSONObject): StubServer.Reply = when (step) {
        "email/start" -> {
            letters[b.getString("email").trim().lowercase()] = "%06d".format(random.nextInt(1_000_000))
            ok()
        }
        "email/confirm" -> {
            val email = b.getString("email").trim().lowercase()
            if (letters[email] != b.getString("code")) err(400, "wrong code")
            else {
                letters.remove(email)
                pair(accounts.getOrPut(email) { Account(email) }, b)
            }
        }
        "code" -> {
            val code = b.getString("code")
            val account = accounts.values.firstOrNull { code in it.invites }
            if (account == null) err(400, "code not valid")
            // A code is used up only by the device it pairs; refused for want of a seat it stays open.
            else pair(account, b).also { if (it.status == 200) account.invites.remove(code) }
        }
        else -> err(404, "not found")
    }

    /** Adds the device to [account] if a seat is free and keeps its public key for its signed calls. */
    private fun pair(account: Account, b: JSONObject): StubServer.Reply {
        if (account.devices.size >= account.seats) return err(409, "no free seats")
        val id = "dev-" + ids.getAndIncrement()
        account.devices.add(id)
        accountOf[id] = account
        server.devices[id] = Ed25519PublicKeyParameters(Base64.getDecoder().decode(b.getString("public_key")), 0)
        return ok(JSONObject().put("device_id", id))
    }

    private fun account(device: String, rest: String, b: JSONObject): StubServer.Reply {
        val a = accountOf[device] ?: return err(401, "unknown device")
        val owner = a.devices.first() == device
        return when {
            rest == "/account" -> ok(summary(a, device))
            rest == "/invite" -> when {
                !owner -> err(403, "only the family owner")
                a.devices.size >= a.seats -> err(409, "no free seats")
                a.invites.size >= 3 -> err(409, "too many open invites")
                else -> ok(JSONObject().put("code", "%08d".format(random.nextInt(100_000_000)).also { a.invites.add(it) }))
            }
            // Billing stand-in: no code is ever valid and no payment completes.
            rest == "/voucher" -> err(400, "code not valid")
            rest == "/stars/invoice" -> ok(JSONObject().put("url", "https://t.me/\$stub-invoice-" + ids.getAndIncrement()))
            rest == "/pay-requests" -> openPayRequest(a, b)
            rest.startsWith("/pay-requests/") -> synchronized(a) {
                val pay = a.payRequest
                val (id, step) = rest.removePrefix("/pay-requests/").split("/", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                when {
                    pay == null || pay.getLong("id").toString() != id -> err(404, "no such request")
                    step == "cancel" -> { a.payRequest = null; ok() }
                    step == "sent" -> { pay.put("said_sent", true).put("sender", b.optString("sender")); ok() }
                    else -> err(404, "not found")
                }
            }
            rest.startsWith("/seats/") && rest.endsWith("/free") -> {
                val seat = rest.removePrefix("/seats/").removeSuffix("/free")
                when {
                    !owner -> err(403, "only the family owner")
                    seat !in a.devices || seat == device -> err(404, "no such request")
                    else -> { a.devices.remove(seat); accountOf.remove(seat); ok() }
                }
            }
            else -> err(404, "not found")
        }
    }

    private fun summary(a: Account, device: String): JSONObject {
        val now = System.currentTimeMillis() / 1000
        val paid = a.paidUntil > now
        return JSONObject()
            .put("plan", a.plan).put("title", offers.firstOrNull { it.getString("plan") == a.plan }?.getString("title") ?: "")
            .put("seats", a.seats).put("can_invite", a.seats > 1).put("owner", a.devices.first() == device)
            .put("paid_until", a.paidUntil)
            .put("status", if (paid) "active" else "expired")
            .put("days_left", if (paid) ((a.paidUntil - now) / 86400).toInt() else 0)
            .put("devices", JSONArray(a.devices.mapIndexed { i, d ->
                JSONObject().put("id", d).put("short", d.takeLast(4)).put("me", d == device).put("owner", i == 0)
                    .put("last_seen", JSONObject.NULL)
            }))
            .put("offers", JSONArray(offers.map { JSONObject(it.toString()).put("current", it.getString("plan") == a.plan) }))
            .put("pay_request", a.payRequest ?: JSONObject.NULL)
    }

    /**
     * Opens a card-transfer request for {plan, period} (one at a time): the amount gets random
     * kopecks, by which the transfer would be recognised. Nothing here ever marks the account paid.
     */
    private fun openPayRequest(a: Account, b: JSONObject): StubServer.Reply = synchronized(a) {
        val offer = offers.firstOrNull { it.getString("plan") == b.optString("plan") } ?: return err(400, "not sold")
        val period = b.optString("period")
        val amount = when (period) {
            "month" -> offer.getInt("month")
            "year" -> if (offer.isNull("year")) return err(400, "not sold") else offer.getInt("year")
            else -> return err(400, "not sold")
        }
        if (a.payRequest != null) return err(409, "open request")
        val pay = JSONObject().put("id", ids.getAndIncrement()).put("plan", offer.getString("plan"))
            .put("title", offer.getString("title")).put("period", period).put("amount", amount)
            .put("said_sent", false).put("amount_kop", amount * 100 + 1 + random.nextInt(99))
        a.payRequest = pay
        ok(pay)
    }

    private fun chat(device: String, rest: String, b: JSONObject): StubServer.Reply {
        val list = chats.getOrPut(device) { ArrayList() }
        return synchronized(list) {
            when {
                rest == "/messages" -> ok(JSONObject().put("messages", JSONArray(list)))
                rest == "/messages/new" -> { list.add(message(b.getString("text"), "me")); ok() }
                rest.startsWith("/messages/") && rest.endsWith("/event") -> {
                    val id = rest.removePrefix("/messages/").removeSuffix("/event").toLong()
                    val m = list.firstOrNull { it.getLong("id") == id } ?: return@synchronized err(404, "no such message")
                    when (b.getString("kind")) {
                        "read" -> m.put("read", true)
                        "reply" -> list.add(message(b.getString("text"), "me"))
                    }
                    ok()
                }
                else -> err(404, "not found")
            }
        }
    }

    /** A chat message from "me" (the device) or "us" (the operator). */
    fun message(text: String, from: String): JSONObject = JSONObject().put("id", ids.getAndIncrement())
        .put("text", text).put("at", System.currentTimeMillis() / 1000).put("read", from == "me").put("from", from)

    private fun bypass(device: String, rest: String, b: JSONObject): StubServer.Reply {
        val list = bypassRequests.getOrPut(device) { ArrayList() }
        return synchronized(list) {
            when (rest) {
                "/bypass/requests/list" -> ok(JSONObject().put("requests", JSONArray(list)))
                "/bypass/requests" -> {
                    list.add(JSONObject().put("id", ids.getAndIncrement()).put("package", b.optString("package", null))
                        .put("name", b.getString("name")).put("state", "review").put("created", System.currentTimeMillis() / 1000))
                    ok()
                }
                else -> err(404, "not found")
            }
        }
    }
}
