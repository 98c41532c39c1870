package app.zalretia

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import app.zalretia.net.Account
import app.zalretia.net.AppUpdate
import app.zalretia.net.AuthApi
import app.zalretia.net.BypassApps
import app.zalretia.net.Content
import app.zalretia.net.DeviceIdentity
import app.zalretia.net.LinkService
import app.zalretia.ui.BypassScreen
import app.zalretia.ui.Conn
import app.zalretia.ui.FamilyScreen
import app.zalretia.ui.HelpScreen
import app.zalretia.ui.LocalBannerAction
import app.zalretia.ui.LoginScreen
import app.zalretia.ui.MainScreen
import app.zalretia.ui.MessagesScreen
import app.zalretia.ui.MoreScreen
import app.zalretia.ui.PayRequestScreen
import app.zalretia.ui.RenewScreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Compose root. Until the device is paired (prefs "device"/"device_id") it shows the sign-in
 * screen; after that the main connect screen with the banner on top, the corner alerts and the
 * link state, and the screens reached from it by name.
 */
@Composable
fun App(identity: DeviceIdentity, onUpdate: () -> Unit, onBypassSeen: () -> Unit) {
    val activity = LocalContext.current as MainActivity
    val paired = remember { mutableStateOf(identity.deviceId != null) }
    if (!paired.value) {
        // Sign-in stores the device id itself; the main screen follows once it reports success.
        val api = remember { AuthApi(identity) }
        LoginScreen(api) {
            paired.value = true
            activity.refresh()
        }
        return
    }
    // The screen shown: "main", "more", "messages", "renew", "family", "bypass" or "help".
    val screen = remember { mutableStateOf("main") }
    // Where Messages returns to, and the help topic opened from a banner (null: help from More).
    val back = remember { mutableStateOf("main") }
    val helpTopic = remember { mutableStateOf<String?>(null) }
    // Banners dismissed in this run ("sub-warn", "pay-details-<id>", server banner ids).
    val dismissed = remember { mutableStateOf(setOf<String>()) }
    val openSheet = remember { mutableStateOf(false) }
    val expanded = remember { mutableStateOf(false) }
    val banner = Content.banner.collectAsState()
    val summary = Account.summary.collectAsState()
    val messages = Content.messages.collectAsState()
    val note = BypassApps.note.collectAsState()
    val offer = AppUpdate.offer.collectAsState()
    val banners = remember {
        MainActivityBanners(activity, banner, dismissed, openSheet, expanded, summary, messages, note)
    }
    // The link state as the screen shows it: Off and Failed both read as Off.
    val haptic = LocalHapticFeedback.current
    val conn = remember { mutableStateOf(Conn.Off) }
    // True until the link first leaves Off in this run; the status line then asks for the first tap.
    val fresh = remember { mutableStateOf(true) }
    LaunchedEffect(Unit) {
        LinkService.state.collect {
            val c = when (it) {
                LinkService.State.Connecting -> Conn.Connecting
                LinkService.State.On -> Conn.On
                else -> Conn.Off
            }
            if (c != Conn.Off) fresh.value = false
            updateConnState(conn, c, haptic)
        }
    }
    // A banner's button: the part before ':' names the screen; "help:<id>" opens that topic.
    val route: (String) -> Unit = { action ->
        when (action.substringBefore(':')) {
            "update" -> screen.value = "more"
            "chat" -> screen.value = "messages"
            "help" -> {
                helpTopic.value = action.substringAfter(':')
                screen.value = "help"
            }
            "renew" -> screen.value = "renew"
            "bypass" -> screen.value = "bypass"
        }
    }
    // Back from Messages goes to where it was opened from; from help opened by a banner to the
    // main screen, from help opened in More back to More; More itself goes to the main screen,
    // the screens under More back to More.
    BackHandler(screen.value != "main") {
        when (screen.value) {
            "messages" -> {
                screen.value = back.value
                back.value = "main"
            }
            "help" -> {
                screen.value = if (helpTopic.value == null) "more" else "main"
                helpTopic.value = null
            }
            "more" -> screen.value = "main"
            else -> screen.value = "more"
        }
    }
    LaunchedEffect(screen.value) {
        if (screen.value == "bypass") onBypassSeen()
    }
    // The open pay request's id; when it goes (cancelled or closed) while shown, More follows.
    val payRequest = remember { mutableStateOf<Long?>(null) }
    LaunchedEffect(summary.value) { syncPayRequest(mutableStateOf(summary.value), payRequest, screen) }
    when (screen.value) {
        "main" -> CompositionLocalProvider(LocalBannerAction provides route) {
            MainScreen(
                conn.value,
                { activity.toggleLink() },
                {
                    Box(Modifier.fillMaxSize()) {
                        banners(Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(top = 72.dp))
                    }
                },
                messages.value.any { !it.mine && !it.read },
                { screen.value = "messages" },
                { screen.value = "more" },
                offer.value != null,
                fresh.value,
            )
        }
        "more" -> MoreScreen(
            { screen.value = "main" },
            onUpdate,
            { screen.value = "renew" },
            { screen.value = "family" },
            { screen.value = "bypass" },
            {
                back.value = "more"
                screen.value = "messages"
            },
            { screen.value = "help" },
        )
        "family" -> FamilyScreen { screen.value = "more" }
        // The bypass list; "write us" opens Messages, which returns here.
        "bypass" -> BypassScreen({ screen.value = "more" }) {
            back.value = "bypass"
            screen.value = "messages"
        }
        // The support chat; leaving it marks what is still unread as read.
        "messages" -> {
            DisposableEffect(Unit) {
                onDispose { activity.lifecycleScope.launch { markUnreadMessagesRead(mutableStateOf(messages.value), activity) } }
            }
            MessagesScreen(
                messages.value,
                { screen.value = back.value; back.value = "main" },
                remember { activity.messageEvent() },
                { text -> withContext(Dispatchers.IO) { sendNewMessage(activity, text) } },
                { withContext(Dispatchers.IO, MainActivityStartupTask(activity, 2)) },
                { id, text -> MainActivityReplyAction(activity)(id, text) as String? },
            )
        }
        // Help: the topic a banner named, else every topic of the content document.
        "help" -> {
            val help = Content.help.collectAsState()
            val topic = help.value.firstOrNull { it.id == helpTopic.value }
            HelpScreen(topic?.let { listOf(it) } ?: help.value, topic?.title ?: Content.t("more.help", "Помощь")) {
                screen.value = if (helpTopic.value == null) "more" else "main"
                helpTopic.value = null
            }
        }
        // Renew: the open pay request while there is one (its details come in Messages, which
        // returns here), else the plans and the ways to pay.
        "renew" -> {
            val pay = summary.value?.payRequest
            if (pay != null) {
                PayRequestScreen(pay, messages.value, { screen.value = "more" }) {
                    back.value = "renew"
                    screen.value = "messages"
                }
            } else {
                RenewScreen { screen.value = "more" }
            }
        }
        else -> Unit
    }
}

/**
 * The connect button. From Off or Failed it connects: on API 33+ the
 * notification permission is asked once first (the answer goes on to the VPN step), then VPN
 * consent while it is missing, then the link service starts. From any other state it stops.
 */
private fun MainActivity.toggleLink() {
    val state = LinkService.state.value
    if (state == LinkService.State.Off || state == LinkService.State.Failed) {
        val prefs = getSharedPreferences("ui", Context.MODE_PRIVATE)
        // notif_asked is saved before the launch, so the next tap goes on to the VPN step even if
        // the user declined.
        if (Build.VERSION.SDK_INT >= 33 && !prefs.getBoolean("notif_asked", false) &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            prefs.edit().putBoolean("notif_asked", true).apply()
            askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            // prepare returns an Intent while the user still has to approve the VPN and null once
            // approved.
            val intent = VpnService.prepare(this)
            if (intent != null) {
                askVpn.launch(intent)
            } else {
                startService(Intent(this, LinkService::class.java).setAction("start"))
            }
        }
    } else {
        startService(Intent(this, LinkService::class.java).setAction("stop"))
    }
}
