package app.zalretia

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.VpnService
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import app.zalretia.net.Account
import app.zalretia.net.AppUpdate
import app.zalretia.net.BypassApps
import app.zalretia.net.Content
import app.zalretia.net.DeviceIdentity
import app.zalretia.net.LinkService
import app.zalretia.ui.ConnClock
import app.zalretia.ui.preloadResources
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.lang.ref.WeakReference

class MainActivity : ComponentActivity() {
    /**
     * The result code is ignored and prepare is asked again: null means consent was granted, so a
     * refusal starts nothing.
     */
    val askVpn = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { _ ->
        if (VpnService.prepare(this) == null) {
            startService(Intent(this, LinkService::class.java).setAction("start"))
        }
    }

    // Whatever the notification answer, VPN consent is asked for if still missing,
    // then the link service is started.
    val askNotifications = registerForActivityResult(ActivityResultContracts.RequestPermission()) { _ ->
        val intent = VpnService.prepare(this)
        if (intent != null) {
            askVpn.launch(intent)
        } else {
            startService(Intent(this, LinkService::class.java).setAction("start"))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Before super.onCreate, so it is in place before any content exists.
        // SystemBarStyle.dark means light icons, for a dark background.
        val dark = SystemBarStyle.dark(Color.TRANSPARENT)
        enableEdgeToEdge(statusBarStyle = dark, navigationBarStyle = dark)
        super.onCreate(savedInstanceState)
        val identity = DeviceIdentity(this)
        // Start the shared connection clock; it runs once per process.
        ConnClock.start()
        // Content and messages cached from the last run.
        getSharedPreferences("content", Context.MODE_PRIVATE).getString("content", null)?.let {
            // A corrupt cache entry is dropped silently and startup goes on without it.
            try {
                Content.apply(JSONObject(it))
            } catch (e: Throwable) {
            }
        }
        getSharedPreferences("content", Context.MODE_PRIVATE).getString("messages", null)?.let {
            try {
                Content._messages.value = Content.parseMessages(JSONArray(it))
            } catch (e: Throwable) {
            }
        }
        // The cached account summary, only if it was saved for this device.
        if (Account._summary.value == null) {
            val deviceId = getSharedPreferences("device", 0).getString("device_id", null)
            if (deviceId != null) {
                val prefs = getSharedPreferences("account", 0)
                // A summary stored under another device id is ignored.
                if (prefs.getString("device_id", null) == deviceId) {
                    val saved = prefs.getString("summary", null)
                    if (saved != null) {
                        try {
                            val summary = Account.parse(JSONObject(saved))
                            // Whole days passed since the summary was saved.
                            val days = ((System.currentTimeMillis() / 1000L - prefs.getLong("saved_at", 0L)) / 86400L)
                                .toInt().coerceAtLeast(0)
                            // Elapsed whole days come off daysLeft: saved 3 days ago with 10 left
                            // gives 7. A clock set back counts as 0 days, and a missing saved_at
                            // counts from the epoch, which drives daysLeft to 0.
                            Account._summary.value =
                                summary.copy(daysLeft = (summary.daysLeft - days).coerceAtLeast(0))
                        } catch (e: Throwable) {
                        }
                    }
                }
            }
        }
        AppUpdate.load(this)
        refresh()
        BypassApps.loaded = true
        BypassApps.refreshNote(this)
        Thread { preloadResources(resources) }.start()

        setContent {
            App(identity, onUpdate = { update() }, onBypassSeen = { BypassApps.noteSeen(this) })
        }
    }

    override fun onResume() {
        super.onResume()
        // Back in front: AppUpdate may use this activity again.
        AppUpdate.activity = WeakReference(this)
        // A download that broke while we were in the background is resumed once.
        if (AppUpdate.resumeOnReturn && AppUpdate.progress.value is AppUpdate.Progress.Failed) {
            // Cleared first so a download that fails again is not retried on every return;
            // returning also skips the confirm relaunch this time.
            AppUpdate.resumeOnReturn = false
            Log.i("AppUpdate", "download broke in background — resuming")
            // Runs off the main thread with the application context, so the work does not hold
            // this activity.
            Thread { AppUpdate.downloadAndInstall(applicationContext) }.start()
            return
        }
        // A parked install confirmation that was never launched is shown now that
        // the user is here.
        val pending = AppUpdate.confirm
        if (pending != null
            && AppUpdate.progress.value == AppUpdate.Progress.Confirm
            && AppUpdate.launchedAt == 0L
        ) {
            AppUpdate.launchConfirm(this, pending, "resume")
        }
    }

    override fun onPause() {
        // While paused, AppUpdate has no activity to launch a confirmation from.
        AppUpdate.activity = null
        // Pausing after a launch means the confirm dialog came up.
        if (AppUpdate.launchedAt > 0L && !AppUpdate.pausedSinceLaunch) {
            AppUpdate.pausedSinceLaunch = true
            Log.i("AppUpdate", "confirm shown in ${System.currentTimeMillis() - AppUpdate.launchedAt} ms")
        }
        super.onPause()
    }

    /**
     * The account refresh and the update check, and the messages fetch, off the main thread: once
     * per start, and once more when sign-in pairs the device.
     */
    fun refresh() {
        lifecycleScope.launch { withContext(Dispatchers.IO, MainActivityStartupTask(this@MainActivity, 0)) }
        lifecycleScope.launch { withContext(Dispatchers.IO, MainActivityStartupTask(this@MainActivity, 1)) }
    }

    // The update button: relaunch a parked confirmation, start the install, or check
    // for an update, depending on the current progress.
    fun update() {
        when (AppUpdate.progress.value) {
            // The install is waiting on the user.
            AppUpdate.Progress.Confirm, AppUpdate.Progress.NeedTap -> {
                // The button is pressed in front, so the reference is refreshed before launching.
                AppUpdate.activity = WeakReference(this)
                val parked = AppUpdate.confirm
                if (parked != null) AppUpdate.launchConfirm(this, parked, "button")
                else Thread { AppUpdate.downloadAndInstall(applicationContext) }.start()
            }
            // An offer is downloaded and installed (a broken download goes on where it stopped);
            // without one the button checks for one.
            else -> if (AppUpdate.offer.value != null) {
                @Suppress("UNCHECKED_CAST")
                lifecycleScope.launch(Dispatchers.IO, block = MainActivityUpdateBlock(this, null, 0) as suspend CoroutineScope.() -> Unit)
            } else lifecycleScope.launch(Dispatchers.IO) { AppUpdate.checkNow(applicationContext) }
        }
    }

}
