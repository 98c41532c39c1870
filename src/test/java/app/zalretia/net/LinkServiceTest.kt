/*
 * Robolectric tests drive LinkService through "start" and "stop" intents against the shared
 * StubServer and the shadowed tunnel engine and VPN builder. They check four cases: signed policy
 * is applied, policy that is under threshold or tampered is refused, a lane whose probe fails is
 * rolled back and the next lane tried, and a mandatory update turns the link off. LinkService's
 * state and AppUpdate's offer are static flows that outlive a single test, so pair() resets them
 * together with the shadows and server fields, pairs the device and publishes a bypass list.
 * start() must run before anything touches link, and stop() shuts down only when the state has
 * left Off.
 */
package app.zalretia.net

import android.content.Context
import android.content.Intent
import app.zalretia.Ui
import app.zalretia.policy.Applier
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import stubs.ShadowVpnBuilder
import stubs.ShadowZenratix
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class LinkServiceTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val server = StubServer.get()
    /**
     * Assigned only by start(); stop() relies on it being set whenever the state is not Off.
     */
    private lateinit var link: ServiceController<LinkService>

    private fun json(s: String) = Json.parseToJsonElement(s)

    /**
     * Lane catalogue written into prefs for the rollback test: lane a's host is the one marked
     * down there, lane b is the fallback.
     */
    private val lanes = json(
        """{"lanes":{
            "a":{"protocol":"shadowsocks","address":"ss-a.lanes.example","port":8388,"options":{"method":"chacha20-ietf-poly1305","password":"pa"}},
            "b":{"protocol":"vless","address":"vl-b.lanes.example","port":443,"options":{"":"0f9d7a52-7a1c-4a8e-9a8b-2f1c3b4d5e6f","flow":"xtls-rprx-vision"},
                 "securityOptions":{"serverName":"www.example.com","publicKey":"pk","shortId":"ab"}}},
           "sleeping":[]}"""
    )
    /**
     * A single unconditional rule that orders a before b, so reconfigure tries a first and, with
     * a's host down, must land on b.
     */
    private val rules = json("""{"tables":{"lane_order":[{"id":"default","then":["a","b"]}]}}""")

    @Before
    fun pair() {
        // Both flows keep their values across tests in this JVM, so a leftover On or a stale offer
        // would skew start() and stop().
        LinkService._state.value = LinkService.State.Off
        AppUpdate._offer.value = null
        ShadowZenratix.reset(); ShadowVpnBuilder.reset()
        server.targets.clear(); server.receipts.clear(); server.downHosts.clear()
        // By default every known key signs; the threshold test narrows this to one key.
        server.signers = StubServer.KEYS.keys.toList(); server.tamper = false
        Ui.pair("dev-link")
        // Published before each start so the first sync has a bypass list to apply; its one
        // package is later expected among the disallowed apps.
        server.publish("common/bypass", StubServer.Target(1, "text",
            json("""{"schema":1,"apps":[{"p":"ru.bank.app","n":"Банк"}],"recent":[]}""")))
    }

    @After
    fun stop() {
        // Without this, a service left running would carry its state into the next test.
        if (LinkService.state.value != LinkService.State.Off) link.get().shutdown()
    }

    private fun start(): LinkService {
        link = Robolectric.buildService(LinkService::class.java, Intent().setAction("start")).create()
        link.startCommand(0, 1)
        // Returns once the service has settled either way: On, or Off when something stopped it
        // during startup.
        await { LinkService.state.value != LinkService.State.Connecting }
        return link.get()
    }

    private fun await(done: () -> Boolean) {
        // Gives up silently after 20 seconds, so a hang shows up as a failed assertion in the
        // caller rather than as a timeout here.
        val end = System.currentTimeMillis() + 20_000
        // Idling the main looper runs work the service posted there; the 20 ms sleep lets
        // background threads make progress between checks.
        while (!done() && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
    }

    @Test
    fun startBringsTheLinkUpWithSignedPolicyAndStopBringsItDown() {
        start()
        assertEquals(LinkService.State.On, LinkService.state.value)
        assertTrue(ShadowZenratix.running)
        assertEquals("dev-link", ShadowZenratix.user)
        // The signed shared bypass list came in with the first sync and its app is kept out of the tunnel.
        assertTrue(server.receipts.any { "\"common/bypass\"" in it && "\"APPLIED\"" in it })
        assertTrue("ru.bank.app" in ShadowVpnBuilder.disallowed)

        // The stop command is asserted on immediately with no await, so the test expects the state
        // to reach Off within the call.
        link.get().onStartCommand(Intent().setAction("stop"), 0, 2)
        assertEquals(LinkService.State.Off, LinkService.state.value)
        assertFalse(ShadowZenratix.running)
    }

    @Test
    fun policyUnderThresholdOrTamperedIsRefused() {
        // One signer is below the threshold, so the receipt reports a threshold failure on the
        // pointer and no app is disallowed.
        server.signers = listOf("k1")
        start()
        assertTrue(server.receipts.any { "\"pointer\"" in it && "\"threshold\"" in it })
        assertTrue(ShadowVpnBuilder.disallowed.isEmpty())

        server.signers = StubServer.KEYS.keys.toList()
        server.tamper = true
        // Runs a second sync directly on the running service, after the keys are restored and
        // tampering is turned on.
        link.get().runtime.syncOnce()
        // A payload changed after signing no longer carries valid signatures.
        assertTrue(server.receipts.any { "\"common/bypass\"" in it && "\"threshold\"" in it })
        // Nothing is stored under "shared", so a refused payload leaves no bypass list behind.
        assertNull(ctx.getSharedPreferences("bypass", 0).getString("shared", null))
    }

    @Test
    fun laneWhoseProbeFailsIsRolledBackAndTheNextTried() {
        val service = start()
        server.downHosts.add("ss-a.lanes.example")
        val runtime = service.runtime
        runtime.prefs.edit().putString("rules", rules.toString()).putString("lanes", lanes.toString()).commit()
        // Captured before the failing apply so the rollback can be checked against it.
        val direct = runtime.applier.lastGood

        // Applies a lane whose host is down; the probe fails and the applier is expected to
        // restore the last good config.
        val failed = runtime.applier.apply("lane/a", "test", Diag.build(XrayConfig.Lane.Shadowsocks("ss-a.lanes.example", 8388, "m", "p")))
        assertEquals(Applier.Outcome.ROLLED_BACK, failed.outcome)
        assertEquals(direct, runtime.applier.lastGood)

        // reconfigure walks the lane order a, b: a fails again, b is applied and becomes the
        // active lane, and the engine config names b's host.
        assertEquals(Applier.Outcome.APPLIED, runtime.reconfigure("test"))
        assertEquals("b", runtime.activeLane)
        assertTrue(ShadowZenratix.config.toString().contains("vl-b.lanes.example"))
        // The failure of lane a is remembered against the current network's key.
        assertTrue(runtime.memory.failedAt(runtime.netKey(), "a") != null)
    }

    @Test
    fun requiredUpdateStopsTheLink() {
        // 64 hex characters, the length of a SHA-256 digest in hex.
        val sha = "ab".repeat(32)
        // The offer's latest version_code is 40 with min_supported_code 33; the test expects the
        // offer to be mandatory for the build under test.
        server.publish("common/app", StubServer.Target(1, "dangerous", json(
            """{"schema":1,"latest":{"version_code":40,"version_name":"0.40","size":1000,"sha256":"$sha",
                "cert_sha256":"$sha","urls":["https://updates.example/muon-0.40.apk"],"notes":""},
                "min_supported_code":33,"share_permille":0,"manual_url":"https://updates.example/"}""")))
        start()
        // start() returns as soon as the state leaves Connecting, which may be On before the
        // update check runs, so this waits again for Off.
        await { LinkService.state.value == LinkService.State.Off }
        assertTrue(AppUpdate.offer.value!!.mandatory)
        assertEquals(LinkService.State.Off, LinkService.state.value)
        assertFalse(ShadowZenratix.running)
    }
}
