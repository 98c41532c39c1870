/*
 * Stand-in for the servers the app names (backend.example, service.example, server.example,
 * updates.example, policy.example, advisor.example) and for the two probe hosts (www.gstatic.com,
 * speed.cloudflare.com): one local HTTPS server on 127.0.0.1:443 (or the -Dstubs.ip address). The JVM
 * reaches it through -Djdk.net.hosts.file (stubs/hosts) and a trust store made at build time (see pom.xml); the app's URLs
 * are not changed. Policy documents are signed with the keys in stubs/policy-keys.txt, whose public
 * halves are the app's root of trust (src/main/assets/root.json). Device calls are checked against the
 * key each device sent at pairing, and a replayed request is refused as the real servers do. The app
 * update files updates.example serves are signed APKs made at build time (.ci/resources.sh). The bytes
 * each connection carries are counted as they pass, for the host's per-uid traffic counters
 * (ShadowUidTraffic): all of the app's traffic comes here.
 */
package stubs

import app.zalretia.policy.Signing
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread

class StubServer private constructor() {

    /** A policy target as the servers publish it. */
    class Target(val version: Long, val cls: String, val payload: JsonElement, val cohort: String = "")

    /** An answer: status and body ([bytes] for a file). */
    class Reply(val status: Int, val body: String, val bytes: ByteArray = body.toByteArray())

    /** A request as a handler sees it. */
    class Call(val method: String, val host: String, val path: String, val query: String?, val body: ByteArray, val device: String?) {
        val json: JsonObject get() = Json.parseToJsonElement(String(body)).jsonObject
    }

    /** Published policy, by target name; [pointerVersion] grows with every change. */
    val targets = ConcurrentHashMap<String, Target>()
    @Volatile var pointerVersion = 1L

    /** The keys that sign what is served; one key alone is under the roles' threshold of two. */
    @Volatile var signers = KEYS.keys.toList()

    /** When set, a target is served with its payload changed after signing. */
    @Volatile var tamper = false

    /** Lane servers that do not answer: traffic through a lane that uses one of them goes nowhere. */
    val downHosts: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Every receipt body the devices sent, in order. */
    val receipts = CopyOnWriteArrayList<String>()

    /** Every hello body the devices sent, in order. */
    val hellos = CopyOnWriteArrayList<String>()

    /** Public keys of the paired devices, by device id. */
    val devices = ConcurrentHashMap<String, Ed25519PublicKeyParameters>()
    private val nonces: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Sign-in, accounts, chat and bypass requests. */
    val services = StubServices(this)

    /** Further routes, "METHOD host path-prefix" → handler. */
    val routes = ConcurrentHashMap<String, (Call) -> Reply>()

    private val ip = System.getProperty("stubs.ip", "127.0.0.1")

    /** The HTTPS server, on a free port behind [front]. */
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress(ip, 0), 50)

    /** Port 443, where the clients connect: it carries each connection to [server] and counts its bytes. */
    private val front = ServerSocket().apply { bind(InetSocketAddress(ip, 443), 50) }

    init {
        val store = KeyStore.getInstance("PKCS12")
        File(System.getProperty("stubs.keystore")).inputStream().use { store.load(it, PASS) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASS) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex -> handle(ex) }
        server.start()
        thread(isDaemon = true, name = "stub-front") {
            while (true) {
                val client = front.accept()
                val back = Socket(ip, server.address.port)
                client.tcpNoDelay = true; back.tcpNoDelay = true
                thread(isDaemon = true) { carry(back.getInputStream(), client.getOutputStream(), sent, client, back) }
                thread(isDaemon = true) { carry(client.getInputStream(), back.getOutputStream(), received, client, back) }
            }
        }
    }

    /** Copies one direction of a connection, adding each chunk to [count]; the end of either side closes both. */
    private fun carry(from: InputStream, to: OutputStream, count: AtomicLong, a: Socket, b: Socket) {
        val buf = ByteArray(16384)
        runCatching {
            while (true) {
                val n = from.read(buf)
                if (n < 0) break
                count.addAndGet(n.toLong())
                to.write(buf, 0, n)
                to.flush()
            }
        }
        a.close(); b.close()
    }

    private fun handle(ex: HttpExchange) {
        val reply = runCatching {
            val body = ex.requestBody.readBytes()
            val host = ex.requestHeaders.getFirst("Host").substringBefore(':')
            val path = ex.requestURI.path
            val call = Call(ex.requestMethod, host, path, ex.requestURI.query, body, null)
            val device = ex.requestHeaders.getFirst("X-Device-Id")
            if (device != null) {
                val error = verify(device, path, body, ex)
                if (error != null) return@runCatching error
                route(Call(call.method, host, path, call.query, body, device))
            } else route(call)
        }.getOrElse { Reply(500, "{\"detail\":\"${it.message}\"}") }
        val bytes = reply.bytes
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(reply.status, if (reply.status == 204 || bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty() && reply.status != 204) ex.responseBody.use { it.write(bytes) } else ex.close()
    }

    /** Checks a device call's signature; null when it holds. */
    private fun verify(device: String, path: String, body: ByteArray, ex: HttpExchange): Reply? {
        val key = devices[device] ?: return Reply(401, "{\"detail\":\"unknown device\"}")
        val time = ex.requestHeaders.getFirst("X-Time")
        val nonce = ex.requestHeaders.getFirst("X-Nonce")
        val message = "$path\n$time\n$nonce\n${hex(sha256(body))}".toByteArray()
        val signer = Ed25519Signer().apply { init(false, key); update(message, 0, message.size) }
        if (!signer.verifySignature(Base64.getDecoder().decode(ex.requestHeaders.getFirst("X-Signature")))) {
            return Reply(401, "{\"detail\":\"bad signature\"}")
        }
        if (!nonces.add(nonce)) return Reply(422, "{\"detail\":\"replayed\"}")
        return null
    }

    private fun route(c: Call): Reply {
        val p = c.path
        routes.entries.firstOrNull { (k, _) ->
            val (m, h, prefix) = k.split(' ')
            m == c.method && (h == "*" || h == c.host) && p.startsWith(prefix)
        }?.let { return it.value(c) }
        services.route(c)?.let { return it }
        return when {
            c.host == "www.gstatic.com" && p == "/generate_204" ->
                if (ShadowZenratix.carries(downHosts)) Reply(204, "") else Reply(503, "")
            c.host == "speed.cloudflare.com" && p == "/__down" ->
                if (ShadowZenratix.carries(downHosts)) Reply(200, "0".repeat(c.query!!.substringAfter("bytes=").toInt()))
                else Reply(503, "")
            (c.host == "policy.example" || c.host == "updates.example") && p == "/v1/pointer" -> Reply(200, pointer().toString())
            (c.host == "policy.example" || c.host == "updates.example") && p.startsWith("/v1/targets/") ->
                target(p.removePrefix("/v1/targets/"))
            c.host == "policy.example" && c.device != null && p.startsWith("/v1/devices/${c.device}/targets/") ->
                target(p.substringAfter("/targets/"))
            c.host == "updates.example" && c.method == "GET" && p.startsWith("/apk/") -> update(p.removePrefix("/apk/"))
            p.endsWith("/receipts") && c.device != null -> { receipts.add(String(c.body)); Reply(200, "{}") }
            p.endsWith("/hello") && c.device != null -> { hellos.add(String(c.body)); Reply(200, "{}") }
            else -> Reply(404, "{\"detail\":\"not found\"}")
        }
    }

    private fun target(rest: String): Reply {
        val version = rest.substringBefore('/').toLong()
        val name = rest.substringAfter('/')
        val t = targets[name]?.takeIf { it.version == version } ?: return Reply(404, "{}")
        val doc = signed(buildJsonObject { put("target", name); put("version", t.version); put("payload", t.payload) })
        if (!tamper) return Reply(200, doc.toString())
        val body = doc["signed"]!!.jsonObject
        return Reply(200, JsonObject(doc + ("signed" to JsonObject(body + ("payload" to JsonPrimitive("changed"))))).toString())
    }

    /** An update file made at build time (.ci/resources.sh), by name. */
    private fun update(name: String): Reply {
        val file = File(STUBS_TARGET, name).takeIf { name.matches(Regex("[a-z]+\\.apk")) && it.isFile }
            ?: return Reply(404, "{}")
        return Reply(200, "", file.readBytes())
    }

    /**
     * Publishes the update file [apk] as the app's release `common/app` (version 33, as its manifest in
     * stubs/update says): its size and hash, and the certificate of the update key, which is the one
     * the publisher signs releases with (so a file signed by another key does not match it).
     */
    fun publishUpdate(apk: String) {
        val bytes = File(STUBS_TARGET, apk).readBytes()
        val keys = KeyStore.getInstance("PKCS12").apply { File(STUBS_TARGET, "update.p12").inputStream().use { load(it, PASS) } }
        val cert = hex(sha256(keys.getCertificate("update").encoded))
        publish("common/app", Target(1, "dangerous", Json.parseToJsonElement(
            """{"schema":1,"latest":{"version_code":33,"version_name":"0.33","size":${bytes.size},"sha256":"${hex(sha256(bytes))}",
               "cert_sha256":"$cert","urls":["https://updates.example/apk/$apk"],"notes":"• Быстрее\nещё"}}""")))
    }

    /** The pointer: each published target's version, class, cohort and the hash of its signed part. */
    fun pointer(): JsonObject = signed(buildJsonObject {
        put("type", "pointer")
        put("version", pointerVersion)
        put("expires", System.currentTimeMillis() / 1000L + 86_400L)
        put("targets", buildJsonObject {
            for ((name, t) in targets) put(name, buildJsonObject {
                put("version", t.version); put("class", t.cls); put("cohort", t.cohort)
                put("sha256", hex(sha256(canonical(buildJsonObject {
                    put("target", name); put("version", t.version); put("payload", t.payload)
                }))))
            })
        })
    })

    /** Publishes [t] under [name] and moves the pointer on. */
    fun publish(name: String, t: Target) {
        targets[name] = t
        pointerVersion++
    }

    private fun signed(body: JsonObject): JsonObject = buildJsonObject {
        put("signed", body)
        put("signatures", buildJsonArray {
            val canon = canonical(body)
            for (kid in signers) add(buildJsonObject {
                put("keyid", kid)
                val s = Ed25519Signer().apply { init(true, KEYS.getValue(kid)); update(canon, 0, canon.size) }
                put("sig", Base64.getEncoder().encodeToString(s.generateSignature()))
            })
        })
    }

    companion object {
        private val PASS = "changeit".toCharArray()

        /** Where the build put the server's key and the update files (target/stubs). */
        private val STUBS_TARGET: File get() = File(System.getProperty("stubs.keystore")).parentFile

        /** Bytes read from this process's connections since the JVM started (what the app sent). */
        @JvmField val received = AtomicLong()

        /** Bytes written to this process's connections since the JVM started (what the app received). */
        @JvmField val sent = AtomicLong()

        /** The signing keys, from stubs/policy-keys.txt. */
        val KEYS: Map<String, Ed25519PrivateKeyParameters> = File(System.getProperty("stubs.dir"), "policy-keys.txt")
            .readLines().filter { it.isNotBlank() && !it.startsWith("#") }
            .associate { line -> line.split(' ').let { it[0] to Ed25519PrivateKeyParameters(Base64.getDecoder().decode(it[1]), 0) } }

        @Volatile private var instance: StubServer? = null

        /** The one server of this JVM, started on first use. */
        @JvmStatic
        @Synchronized
        fun get(): StubServer = instance ?: StubServer().also { instance = it }

        fun canonical(e: JsonElement): ByteArray = StringBuilder().also { Signing.write(e, it) }.toString().toByteArray()
        fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
        fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    }
}
