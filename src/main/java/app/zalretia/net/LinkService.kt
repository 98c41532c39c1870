package app.zalretia.net

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import app.zalretia.policy.Applier
import com.myuon.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import zenratix.Protector
import zenratix.Zenratix
import java.util.SortedSet
import java.util.TreeSet
import kotlin.random.Random

/**
 * The VPN service: brings the tunnel up on "start" and down on "stop", runs the engine with the
 * chosen lane, keeps policy in sync and watches the lane while the link is on.
 */
class LinkService : VpnService() {

    /** Off and Failed are the states a tap connects from. */
    enum class State { Off, Connecting, On, Failed }

    companion object {
        val _state = MutableStateFlow(State.Off)

        /** The link state the UI follows; Java reads it as the static field `LinkService.state`. */
        @JvmField
        val state: StateFlow<State> = _state

        /** Apps kept out of the tunnel (the shared and the user's bypass list). */
        @Volatile
        var excludedPackages: SortedSet<String> = TreeSet()

        /**
         * Takes the sign-in result: a refusal is thrown with its message for the sign-in screen to
         * show; a pairing leaves the device id stored by [AuthApi.finish] for the engine to use.
         */
        fun setCreds(result: AuthApi.Result) {
            if (result is AuthApi.Result.Error) throw IllegalStateException(result.message)
        }
    }

    /** Held by every step that changes the lane, so a sync, the watchdog and a rebuild never interleave. */
    val applyLock = Mutex()

    lateinit var runtime: PolicyRuntime
    lateinit var guard: OwnerGuard
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var tun: ParcelFileDescriptor? = null

    /** The uids of [excludedPackages], looked up whenever the tunnel is built. */
    @Volatile private var excludedUids: Set<Int> = emptySet()

    /** Sockets the engine opens itself go around the tunnel. */
    private val protector = Protector { fd -> protect(fd.toInt()) }

    override fun onCreate() {
        super.onCreate()
        val applier = Applier(::load) { Probe.downloadThroughTunnel() }
        runtime = PolicyRuntime(this, applier, { Zenratix.version() }, ::reestablish)
        guard = OwnerGuard(getSystemService(ConnectivityManager::class.java)) { excludedUids }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "start" -> if (_state.value == State.Off || _state.value == State.Failed) connect()
            "stop" -> shutdown()
        }
        return START_NOT_STICKY
    }

    /** Foreground first, then the tunnel, the engine on the direct config, and the lanes policy gives. */
    private fun connect() {
        _state.value = State.Connecting
        if (Build.VERSION.SDK_INT >= 34) ApiCompat.startForegroundSpecialUse(this, notification())
        else startForeground(1, notification())
        scope.launch {
            val up = runCatching {
                applyLock.withLock {
                    excludedPackages = BypassApps.effective(this@LinkService)
                    val fd = establish() ?: error("no VPN consent")
                    Zenratix.setGuard(guard)
                    // The direct config is what a lane that fails its probe falls back to.
                    val direct = Diag.build(XrayConfig.Lane.Direct)
                    load(direct)
                    runtime.applier.lastGood = direct
                    Zenratix.start(DeviceIdentity(this@LinkService).deviceId ?: "", fd.fd.toLong(), protector)
                    runtime.startLanes()
                }
            }.onFailure { Log.w("Link", "start", it) }
            // A stop that came while connecting wins: what came up meanwhile goes down again.
            if (up.isFailure || !_state.compareAndSet(State.Connecting, State.On)) {
                teardown(if (_state.value == State.Connecting) State.Failed else State.Off)
                return@launch
            }
            launch { sync() }
            launch { watchLinkService(this@LinkService) }
        }
    }

    /**
     * Policy sync while the link is on, every 12 to 18 minutes. A required update stops the link:
     * this build is below the lowest one the service still supports.
     */
    private suspend fun sync() {
        while (_state.value == State.On) {
            runCatching { applyLock.withLock { runtime.syncOnce() } }.exceptionOrNull()?.let { Log.w("Link", "sync", it) }
            val offer = AppUpdate.offer.value
            if (offer != null && offer.mandatory) {
                Log.i("Link", "kill-switch: below min_supported, tearing down")
                shutdown()
                break
            }
            // next sync after 0.8..1.2 of 15 minutes
            delay(((Random.nextDouble() * 0.4 + 0.8) * 900000.0).toLong())
        }
    }

    /** Hands an engine config to the engine, hex-encoded; the engine throws when it refuses it. */
    private fun load(cfg: String) = Zenratix.check(cfg.toByteArray().joinToString("") { "%02x".format(it) })

    /** A new TUN interface with the excluded apps left out of it; null without VPN consent. */
    private fun establish(): ParcelFileDescriptor? {
        val builder = Builder().setSession("Muon").setMtu(1500)
            .addAddress("10.111.0.2", 32).addRoute("0.0.0.0", 0).addDnsServer("1.1.1.1")
        for (pkg in excludedPackages) runCatching { builder.addDisallowedApplication(pkg) }
        excludedUids = excludedPackages.mapNotNull { runCatching { packageManager.getApplicationInfo(it, 0).uid }.getOrNull() }.toSet()
        return builder.establish()?.also { tun?.close(); tun = it }
    }

    /** Rebuilds the tunnel when the excluded apps change; the engine keeps its config. */
    fun reestablish(why: String) {
        if (tun == null) return
        Log.i("Link", "reestablish: $why")
        val fd = establish() ?: return shutdown()
        Zenratix.stop()
        Zenratix.start(DeviceIdentity(this).deviceId ?: "", fd.fd.toLong(), protector)
    }

    /** Stops the engine and the tunnel; the link is Off. */
    fun shutdown() = teardown(State.Off)

    private fun teardown(end: State) {
        runCatching { if (Zenratix.running()) Zenratix.stop() }
        tun?.close()
        tun = null
        _state.value = end
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onRevoke() = shutdown()

    override fun onDestroy() {
        if (_state.value == State.On || _state.value == State.Connecting) teardown(State.Off)
        scope.cancel()
        super.onDestroy()
    }

    private fun notification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel("link", "VPN", NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(this, 0, packageManager.getLaunchIntentForPackage(packageName), PendingIntent.FLAG_IMMUTABLE)
        return Notification.Builder(this, "link").setSmallIcon(R.drawable.ic_stat_muon)
            .setContentTitle(getString(R.string.status_on)).setContentIntent(open).setOngoing(true).build()
    }
}
