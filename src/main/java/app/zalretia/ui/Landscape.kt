/*
 * Draws the main connect screen, the sign-in screen and the widgets they share, all in Compose.
 * The connection state `conn` decides the colours, alphas and glow sizes used in `World`,
 * `MainButton` and `StatusLine`, and every change is animated rather than applied at once.
 * `MainScreen` stacks its layers in order: the landscape, stars, scrims, status line, button,
 * corner buttons and finally the caller's `content`, which is drawn on top. `LoginScreen` keeps
 * its own state. It sends blocking `AuthApi` calls to the IO dispatcher, hands the returned
 * credentials to `LinkService`, and then calls `onPaired`. `spent` and `trailX` are plain helper
 * functions used by the status text and the trail geometry.
 */
package app.zalretia.ui

import android.app.Activity
import android.os.Handler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.zalretia.net.AuthApi
import app.zalretia.net.LinkService
import com.myuon.app.R
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Corner menu button: a round icon with its label underneath. */
@Composable
fun Corner(label: String, lit: Boolean, onClick: () -> Unit, icon: DrawScope.() -> Unit) {
    // The whole column is one click target, and its semantics description is the label, so screen
    // readers announce the label even though the icon has no text.
    Column(
        Modifier
            .widthIn(min = 0.dp)
            .clip(RoundedCornerShape(20.dp))
            .clickable(onClick = onClick)
            .semantics { contentDescription = label }
            .padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The outer box is 4dp wider than the 52dp circle, which leaves room for the presence pip
        // to sit on the circle's top-end edge without being clipped.
        Box(Modifier.size(56.dp)) {
            // `icon` runs as the 24dp canvas's draw lambda, so the caller draws in a 24dp-square
            // coordinate space centred in the circle.
            Box(
                Modifier
                    .size(52.dp)
                    .align(Alignment.Center)
                    .clip(CircleShape)
                    .background(Color(0xD10A1224))
                    .border(1.dp, Color(0x1FFFFFFF), CircleShape),
                contentAlignment = Alignment.Center,
            ) { Canvas(Modifier.size(24.dp), onDraw = icon) }
            // The pip is a 13dp dark disc. The 2.5dp inner padding leaves a dark ring around an
            // 8dp coloured dot, which separates the dot from the circle behind it.
            if (lit) {
                // Presence pip.
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 3.dp, end = 3.dp)
                        .size(13.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF0A1424))
                        .padding(2.5.dp)
                        .clip(CircleShape)
                        .background(Night.trail),
                )
            }
        }
        // Single line with no soft wrap, so a long label runs past the column instead of wrapping.
        // The column's `widthIn(min = 0.dp)` puts no upper limit on its width.
        Text(
            label,
            modifier = Modifier.padding(top = 4.dp),
            color = Night.text1,
            softWrap = false,
            maxLines = 1,
            style = TextStyle(
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = Onest,
                shadow = Shadow(Color(0x99000000), Offset(0f, 2f), 8f),
                lineHeight = 20.sp,
            ),
        )
    }
}

/**
 * Bottom bar with two corner buttons: messages on the left, more on the right. Each one's
 * `alerted` flag decides whether its pip is shown.
 */
@Composable
fun Corners(alerted: Boolean, onMessages: () -> Unit, onMore: () -> Unit, moreAlerted: Boolean, modifier: Modifier) {
    // The row sits above the navigation bar inset, with a further 22dp of bottom padding. Bottom
    // alignment keeps both buttons on the same baseline.
    Row(
        modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(start = 10.dp, top = 0.dp, end = 10.dp, bottom = 22.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        Corner(stringResource(R.string.cd_messages), alerted, onMessages) { drawZalretiaGlyph(ZalretiaGlyph.MESSAGES) }
        // This weighted empty box takes up all the free width, which pushes the two corners to
        // opposite edges.
        Box(Modifier.weight(1f))
        Corner(stringResource(R.string.cd_more), moreAlerted, onMore) { drawZalretiaGlyph(ZalretiaGlyph.MORE) }
    }
}

/** Single-line input with a placeholder shown while it is empty. */
@Composable
fun Field(value: String, placeholder: String, keyboardType: KeyboardType, onChange: (String) -> Unit) {
    // One style serves both the typed text and the placeholder, so both have the same size and
    // font and only the colour differs.
    val deco = TextStyle(Night.text1, 20.sp, fontFamily = Onest)
    Box(
        Modifier
            .fillMaxWidth()
            .height(64.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFF18263F))
            .border(1.dp, Night.hairline, RoundedCornerShape(16.dp))
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The placeholder is drawn first in the same box, under the text field, and only while
        // `value` is empty. The cursor therefore appears over it, and it disappears with the first
        // character.
        if (value.isEmpty()) Text(placeholder, style = deco.copy(color = Night.text3))
        // The field is fully controlled: it shows only `value`, and every edit goes through
        // `onChange`, so the caller must write the new text back or typing has no effect.
        BasicTextField(
            value,
            onChange,
            Modifier.fillMaxWidth(),
            textStyle = deco,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = true,
            cursorBrush = SolidColor(Night.trail),
        )
    }
}

/** Sign-in: an e-mail (or an invite code) first, then the six-digit code from the letter. */
@Composable
fun LoginScreen(api: AuthApi, onPaired: () -> Unit) {
    // Text typed on the first step. It is either an e-mail address or an invite code, and the two
    // are told apart later by whether it contains '@'.
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // When non-null, the address the code was sent to. A null value shows the first step and a
    // non-null value shows the code step.
    var emailSentTo by remember { mutableStateOf<String?>(null) }
    // True while a request is running. It disables both primary buttons and changes their labels,
    // so a second request cannot start before the first ends.
    var sending by remember { mutableStateOf(false) }
    // The last failure's message, shown in red under the form. Typing in either field clears it.
    var pairError by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Runs a blocking request off the main thread and reports how it went.
    fun run(call: () -> Unit, onDone: () -> Unit) {
        // Both flags are set before the coroutine starts, so the very next recomposition already
        // shows the busy state and no old error.
        sending = true
        pairError = null
        scope.launch {
            // `call` blocks on the IO dispatcher. `onDone` and the state writes run back on the
            // composition's scope. If the screen leaves composition, the scope is cancelled and
            // neither callback runs.
            runCatching { withContext(Dispatchers.IO) { call() } }
                .onSuccess { onDone() }
                .onFailure { e -> pairError = e.message }
            // This runs after both success and failure, so the button is always enabled again once
            // the request finishes.
            sending = false
        }
    }

    Box(Modifier.fillMaxSize().background(Night.bgBase), contentAlignment = Alignment.TopStart) {
        // The sign-in screen draws the landscape in its Off colours. Dividing maxWidth by
        // maxHeight (two Dp values) gives a plain Float aspect ratio.
        BoxWithConstraints(Modifier.fillMaxSize()) { World(Conn.Off, maxWidth / maxHeight) }
        // `imePadding` lifts the vertically centred form above the on-screen keyboard.
        Column(
            Modifier.fillMaxSize().imePadding().padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            val hero = TextStyle(Night.text1, 31.sp, fontWeight = FontWeight.SemiBold, fontFamily = Onest, lineHeight = 38.sp)
            val body = TextStyle(Night.text2, 19.sp, fontFamily = Onest, lineHeight = 28.sp)
            // The null check on `emailSentTo` switches between the two steps. Going back to the
            // first step keeps `email`, so the user can edit it.
            if (emailSentTo == null) {
                Text("Вход", style = hero)
                Spacer(Modifier.height(8.dp))
                Text(
                    "Введите почту — пришлём код. Или код приглашения, если он у вас есть.",
                    style = body,
                )
                Spacer(Modifier.height(24.dp))
                // Typing also clears the error, so a stale failure message never stays next to new
                // input. Surrounding spaces are trimmed as they are typed.
                Field(email, "Почта или код", KeyboardType.Email, {
                    email = it.trim(); pairError = null
                })
                Spacer(Modifier.height(16.dp))
                // The button is enabled at four characters.
                Primary(if (sending) "Отправляем…" else "Продолжить", !sending && email.length >= 4) {
                    val input = email.trim()
                    // An input containing '@' asks for a code by e-mail and switches to the code
                    // step on success. Any other input is sent as an invite code, and its
                    // credentials are stored before `onPaired`, with no second step.
                    if ('@' in input) run({ api.requestPairCode(input) }) { emailSentTo = input.lowercase() }
                    else run({ LinkService.setCreds(api.acceptInvite(input)) }, onPaired)
                }
            } else {
                Text("Код из письма", style = hero)
                Spacer(Modifier.height(8.dp))
                Text(
                    "Отправили на $emailSentTo. Код действует 15 минут.",
                    style = body,
                )
                Spacer(Modifier.height(24.dp))
                // `NumberPassword` only selects the keyboard; the field keeps digits only, at most six.
                Field(code, "6 цифр", KeyboardType.NumberPassword, {
                    code = it.filter { c -> c.isDigit() }.take(6); pairError = null
                })
                Spacer(Modifier.height(16.dp))
                // Exactly six characters are required. The `!!` cannot fail here, because this
                // branch only composes while `emailSentTo` is non-null.
                Primary(if (sending) "Проверяем…" else "Войти", !sending && code.length == 6) {
                    // Storing the credentials happens inside the IO call, so `onPaired` fires only
                    // after both the confirm request and `setCreds` have returned without
                    // throwing.
                    run({ LinkService.setCreds(api.confirmPairCode(emailSentTo!!, code)) }, onPaired)
                }
                Spacer(Modifier.height(12.dp))
                // This link returns to the first step and clears the typed code, so an old code is
                // not carried over to a new address.
                Text(
                    "Другая почта",
                    modifier = Modifier.clickable { emailSentTo = null; code = "" },
                    style = body.copy(color = Night.trail),
                )
            }
            // The error line appears under whichever step is showing, because it sits outside the
            // step switch.
            pairError?.let {
                Spacer(Modifier.height(12.dp))
                Text(it, style = body.copy(color = Color(0xFFFF7A6E)))
            }
        }
    }
}

/** The big round connect button; colours, rim and halo follow the connection state. */
@Composable
fun MainButton(conn: Conn, onClick: () -> Unit, modifier: Modifier) {
    // The interaction source is shared with `clickable` below, so the press animation follows the
    // same touches as the ripple.
    val interaction = remember { MutableInteractionSource() }
    val pressed = remember { mutableStateOf(false) }
    LaunchedEffect(interaction) {
        // A Cancel, as well as a Release, sets `pressed` back to false, so the button does not
        // stay shrunk when a drag leaves it.
        interaction.interactions.collect {
            when (it) {
                is PressInteraction.Press -> pressed.value = true
                is PressInteraction.Release, is PressInteraction.Cancel -> pressed.value = false
            }
        }
    }
    // A press scales the button to 96% over 220ms. Releasing animates it back to full size.
    val scale by animateFloatAsState(if (pressed.value) 0.96f else 1f, tween(220, easing = Emphasized), label = "press")
    // Every colour, rim and glow change here shares a 700ms duration, so the parts change state
    // together.
    val spec = tween<Color>(700, easing = Emphasized)
    val tone by animateColorAsState(
        when (conn) {
            Conn.Off -> Signal.off
            Conn.Connecting -> Signal.connecting
            else -> Signal.on
        },
        spec,
        label = "tone",
    )
    // When Off, the rim is drawn at 45% alpha. Any other state shows it fully opaque.
    val rimA by animateFloatAsState(if (conn == Conn.Off) 0.45f else 1f, tween(700, easing = Emphasized), label = "rimA")
    val fill by animateColorAsState(
        Color(
            when (conn) {
                Conn.Off -> 0xF0101A32
                Conn.Connecting -> 0xF01E1828
                else -> 0xF00A1E28
            },
        ),
        spec,
        label = "fill",
    )
    // `band` is the alpha at the centre of the outer glow. `glowR` is how far past the rim that
    // glow reaches, as a fraction of the radius.
    val band by animateFloatAsState(
        when (conn) {
            Conn.Off -> 0.05f
            Conn.Connecting -> 0.16f
            else -> 0.1f
        },
        tween(700),
        label = "band",
    )
    // Off has a zero reach, and the glow is skipped when `glowR` is zero. Off therefore shows no
    // outer glow once the animation settles.
    val glowR by animateFloatAsState(
        when (conn) {
            Conn.Off -> 0f
            Conn.Connecting -> 0.3f
            else -> 0.25f
        },
        tween(700),
        label = "glowR",
    )
    // `breathing` fades between 0 and 1 over 500ms. It scales the whole halo effect, so the halo
    // fades in and out instead of appearing or vanishing abruptly.
    val breathing by animateFloatAsState(if (conn == Conn.Connecting) 1f else 0f, tween(500), label = "breathing")
    // `halo` runs from 0 to 1 and back every 1600ms, forever. It has a visible effect only while
    // `breathing` is above zero.
    val halo by rememberInfiniteTransition("haloT").animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(1600, easing = Emphasized), RepeatMode.Reverse),
        "haloB",
    )
    // At full breathing, halo 0 gives a scale of 1 − 0.55 = 0.45 and a spread of 0dp. Halo 1 gives
    // a scale of 1 and a spread of 10dp. At zero breathing the scale is always 1 and the spread is
    // always 0.
    val haloScale = 1f - (1f - halo) * (breathing * 0.55f)
    val haloSpread = halo * (breathing * 10f)
    // The label names the action that a tap will take from the current state, chosen by the three
    // branches below.
    val label = stringResource(
        when (conn) {
            Conn.Off -> R.string.btn_on
            Conn.Connecting -> R.string.btn_cancel
            else -> R.string.btn_off
        },
    )
    // `graphicsLayer` comes before `drawBehind`, so the press scale also shrinks the glow and the
    // halo, not just the button face.
    Box(
        modifier
            .size(236.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .drawBehind {
                val radius = size.minDimension / 2f
                if (glowR > 0f) {
                    // For example, with a 236dp button the radius is 118dp. Connecting (0.3) gives
                    // an outer radius of 153.4dp. That drawing extends beyond the box's bounds
                    // because nothing clips it.
                    val outer = radius * (1f + glowR)
                    drawCircle(Brush.radialGradient(listOf(tone.copy(alpha = band), Color.Transparent), center, outer), outer)
                }
                // Breathing halo while connecting.
                if (breathing > 0f) {
                    // The halo ring's alpha is 0.35 × breathing × haloScale. At full breathing
                    // this varies between about 0.16 and 0.35, and the ring moves out to 10dp past
                    // the rim.
                    drawCircle(
                        tone.copy(alpha = 0.35f * breathing * haloScale),
                        radius = radius + haloSpread.dp.toPx(),
                        style = Stroke(2.dp.toPx()),
                    )
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The inner face is clipped to a circle and then filled. A faint white-to-clear vertical
        // gradient is laid over the fill, and the coloured rim border is drawn on top.
        Box(
            Modifier
                .fillMaxSize()
                .clip(CircleShape)
                .background(fill)
                .drawBehind { drawCircle(Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.06f), Color.Transparent))) }
                .border(2.5.dp, tone.copy(alpha = rimA), CircleShape)
                .clickable(interaction, ripple(), onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                label,
                color = Night.text1,
                softWrap = false,
                maxLines = 1,
                style = TextStyle(fontSize = 27.sp, fontWeight = FontWeight.SemiBold, fontFamily = Onest, lineHeight = 34.sp),
            )
        }
    }
}

@Composable
fun MainScreen(
    conn: Conn,
    onToggle: () -> Unit,
    content: @Composable () -> Unit,
    alerted: Boolean,
    onMessages: () -> Unit,
    onMore: () -> Unit,
    moreAlerted: Boolean,
    fresh: Boolean,
) {
    // `settled` turns true one second after the last change of `conn`. Until then, `StatusLine`
    // hides the elapsed time.
    val settled = remember { mutableStateOf(false) }
    // The effect is keyed on `conn`, so each change cancels the pending delay and starts the
    // one-second wait again.
    LaunchedEffect(conn) {
        settled.value = false
        delay(1_000)
        settled.value = true
    }
    val haptic = LocalHapticFeedback.current
    // This starts out equal to `conn`, so the first composition gives no haptic. Only real changes
    // of state after that produce a tick.
    val lastConn = remember { mutableStateOf(conn) }
    // A tick on every change of the connection state.
    LaunchedEffect(conn) {
        if (lastConn.value != conn) {
            lastConn.value = conn
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        }
    }
    // The tap gives its own feedback: a long-press tick when switching on from Off, and a lighter
    // one otherwise. The state change itself gives a second tick later.
    val toggle = {
        haptic.performHapticFeedback(
            if (conn == Conn.Off) HapticFeedbackType.LongPress else HapticFeedbackType.TextHandleMove,
        )
        onToggle()
    }
    BoxWithConstraints(Modifier.fillMaxSize().background(Night.bgBase)) {
        World(conn, maxWidth / maxHeight)
        // The stars dim to 40% in every state other than Off. `Stars` animates that change.
        Stars(Modifier.fillMaxSize(), if (conn == Conn.Off) 1f else 0.4f)
        Scrims()
        StatusLine(conn, settled.value, Modifier.align(Alignment.TopCenter).statusBarsPadding(), fresh)
        MainButton(conn, toggle, Modifier.align(Alignment.Center))
        Corners(alerted, onMessages, onMore, moreAlerted, Modifier.align(Alignment.BottomCenter))
        // `content` is composed last, so it draws above every other layer, including the button
        // and the corners.
        content()
    }
}

/** Hooks a [ScrollMeter] up to the list's scrolling while the screen is shown. */
@Composable
fun MeasureScroll(state: LazyListState) {
    val context = LocalContext.current
    // Without an Activity there is no window, so the function returns before remembering anything
    // or registering with the lifecycle.
    val window = (context as? Activity)?.window ?: return
    // The meter is created once and kept while the composable stays composed. Changing `state`
    // does not replace it.
    val meter = remember { ScrollMeter(context, window) }
    val owner = LocalLifecycleOwner.current
    // An observer that flushes the meter on stop and the frame listener are registered and
    // removed again on dispose or when the owner changes, so they never outlive the screen.
    DisposableEffect(meter, owner) {
        val observer = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_STOP) meter.flush() }
        owner.lifecycle.addObserver(observer)
        window.addOnFrameMetricsAvailableListener(meter.listener, Handler(meter.thread.looper))
        onDispose {
            // The observer goes first, then the listener, so the last flush sees no further samples
            // and no ON_STOP flush follows; quitSafely lets callbacks already queued finish.
            owner.lifecycle.removeObserver(observer)
            runCatching { window.removeOnFrameMetricsAvailableListener(meter.listener) }
            meter.flush()
            meter.thread.quitSafely()
        }
    }
    LaunchedEffect(state, meter) {
        // `snapshotFlow` emits only when `isScrollInProgress` actually changes, so the meter
        // receives start and stop events, not one call per frame.
        snapshotFlow { state.isScrollInProgress }.collect { meter.moving = it }
    }
}

/**
 * Full-width primary button. When disabled, it turns flat grey and ignores clicks.
 */
@Composable
fun Primary(text: String, enabled: Boolean, onClick: () -> Unit) {
    val brush: Brush = if (enabled) {
        Brush.verticalGradient(listOf(Night.glow, Night.trail))
    } else {
        SolidColor(Color(0xFF18263F))
    }
    Box(
        Modifier
            .fillMaxWidth()
            .height(60.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(brush)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            style = TextStyle(
                color = if (enabled) Color(0xFF03211E) else Night.text3,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = Onest,
            ),
        )
    }
}

/** Top and bottom shades that keep the status line and the corners readable. */
@Composable
fun Scrims() {
    // The two shades overlay the whole screen without blocking touches, because none of these
    // boxes is clickable.
    Box(Modifier.fillMaxSize()) {
        // The top shade covers 16% of the height and fades from 85% background alpha to clear. The
        // bottom shade covers 14% and fades from clear to 70%.
        Box(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.16f)
                .align(Alignment.TopCenter)
                .background(Brush.verticalGradient(listOf(Night.bgBase.copy(alpha = 0.85f), Color.Transparent))),
        )
        Box(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.14f)
                .align(Alignment.BottomCenter)
                .background(Brush.verticalGradient(listOf(Color.Transparent, Night.bgBase.copy(alpha = 0.7f)))),
        )
    }
}

/**
 * Draws a fixed field of twinkling stars in the upper part of the screen. `dim` scales every
 * star's alpha, and changes to it are animated over 1.2s.
 */
@Composable
fun Stars(modifier: Modifier, dim: Float) {
    val stars = remember {
        // Fixed-seed Lehmer generator, so the sky is the same on every run.
        buildList {
            // Each rejected try uses two draws and each accepted star uses four. The loop stops at
            // 26 stars or after 80 tries, whichever comes first, so the field can end up with
            // fewer than 26 stars.
            var seed = 7L
            var attempt = 0
            while (size < 26) {
                if (attempt++ >= 80) break
                val r1 = seed * 16807L % 2147483647L
                val x = r1 / 2147483647f
                val r2 = r1 * 16807L % 2147483647L
                // `y` is limited to the top 55% of the canvas height, so no star is placed below
                // that.
                val y = r2 / 2147483647f * 0.55f
                // Keep the area around the main button free of stars.
                if (hypot((x - 0.5f) * 412f, (y - 0.41f) * 915f) < 150f) {
                    seed = r2
                } else {
                    val r3 = r2 * 16807L % 2147483647L
                    seed = r3 * 16807L % 2147483647L
                    // The radius falls in 3–7 px and the phase in 0–7. The final seed also becomes
                    // the next star's starting point.
                    add(Star(x, y, r3 / 2147483647f * 4f + 3f, seed / 2147483647f * 7f))
                }
            }
        }
    }
    val dimmed by animateFloatAsState(dim, tween(1200), label = "starDim")
    // `time` is set to the frame clock on every frame, so the canvas redraws continuously while
    // the screen is shown.
    val time = remember { mutableLongStateOf(0L) }
    LaunchedEffect(Unit) {
        while (true) withFrameMillis { time.longValue = it }
    }
    Canvas(modifier) {
        val t = time.longValue / 1000f
        for (star in stars) {
            // `t` is in seconds, so each star completes one twinkle cycle roughly every 6.3s.
            // Twinkle ranges from 0.2 to 1.0 before dimming.
            val twinkle = 0.6f + 0.4f * sin(t + star.phase)
            drawCircle(
                Color.White.copy(alpha = (twinkle * dimmed).coerceIn(0f, 1f)),
                radius = star.radius,
                center = Offset(star.x * size.width, star.y * size.height),
            )
        }
    }
}

/**
 * Status title plus the connected time. The time is shown only once the state has settled and at
 * least a minute has passed.
 */
@Composable
fun StatusLine(conn: Conn, settled: Boolean, modifier: Modifier, fresh: Boolean) {
    val seconds = remember { mutableLongStateOf(0L) }
    // The counter resets on every change of `conn`. It counts only in states other than Off and
    // Connecting, adding one each second.
    LaunchedEffect(conn) {
        seconds.longValue = 0L
        if (conn == Conn.Off || conn == Conn.Connecting) return@LaunchedEffect
        while (true) {
            delay(1_000)
            seconds.longValue++
        }
    }
    val title = TextStyle(
        fontSize = 21.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = Onest,
        textAlign = TextAlign.Center,
        lineHeight = 28.sp,
    )
    val body = TextStyle(
        color = Night.text2,
        fontSize = 16.sp,
        fontFamily = Onest,
        textAlign = TextAlign.Center,
        lineHeight = 22.sp,
    )
    // -1 is a separate key for a first-run Off state. Any change of key crossfades the whole
    // block.
    val key = if (conn == Conn.Off && fresh) -1 else conn.ordinal
    AnimatedContent(
        key,
        modifier.fillMaxWidth().padding(horizontal = 24.dp),
        transitionSpec = { fadeIn() togetherWith fadeOut() },
        label = "status",
    ) { status ->
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // Keys 0 and 1 map to Off and Connecting, so this depends on the declaration order of
            // `Conn`. Every higher ordinal shares the connected text.
            Text(
                stringResource(
                    when (status) {
                        -1 -> R.string.status_first
                        0 -> R.string.status_off
                        1 -> R.string.status_connecting
                        else -> R.string.status_on
                    },
                ),
                color = Night.text1,
                style = title,
            )
            // `seconds` is read inside the animated content, so ticks update the text without
            // changing the key or starting a fade.
            if (settled) spent(seconds.longValue)?.let { Text(it, style = body) }
        }
    }
}

/** The landscape behind the main screen: sky, haze, glow and the trail. */
@Composable
fun World(conn: Conn, aspect: Float, withPath: Boolean = true) {
    // `c` and `f` pick one of three values by state. Every state after Connecting uses the third
    // value.
    fun c(off: Long, connecting: Long, on: Long) = Color(
        when (conn) {
            Conn.Off -> off
            Conn.Connecting -> connecting
            else -> on
        },
    )

    fun f(off: Float, connecting: Float, on: Float) = when (conn) {
        Conn.Off -> off
        Conn.Connecting -> connecting
        else -> on
    }

    // All landscape changes take 1.2s, longer than the button's 700ms. The background therefore
    // settles after the button does.
    val floatSpec = tween<Float>(1200, easing = Emphasized)
    val colorSpec = tween<Color>(1200, easing = Emphasized)
    val sky1 = animateColorAsState(c(0xFF091030, 0xFF0B1232, 0xFF08132E), colorSpec, label = "sky1")
    val sky2 = animateColorAsState(c(0xFF0D1F3C, 0xFF1A2346, 0xFF0B2A3E), colorSpec, label = "sky2")
    val sky3 = animateColorAsState(c(0xFF143350, 0xFF4A3A4A, 0xFF0F5250), colorSpec, label = "sky3")
    val sky4 = animateColorAsState(c(0xFF1C4262, 0xFF7A5450, 0xFF147064), colorSpec, label = "sky4")
    val haze = animateColorAsState(c(0xFF1E3A5A, 0xFF6E4A50, 0xFF0F6A62), colorSpec, label = "haze")
    val hazeA = animateFloatAsState(f(0.35f, 0.6f, 0.65f), floatSpec, label = "hazeA")
    val glowC = animateColorAsState(c(0xFF7896BE, 0xFFFFB26B, 0xFF36F0A0), colorSpec, label = "glowC")
    val glowE = animateColorAsState(c(0xFF7896BE, 0xFFFFA43A, 0xFF3FE0D0), colorSpec, label = "glowE")
    val glow = animateFloatAsState(f(0.22f, 0.8f, 0.6f), floatSpec, label = "glow")
    val transition = rememberInfiniteTransition("world")
    // The glow multiplier swings between 1 and 0.82 every 2.5s in each direction. It is used only
    // when the state is not Off.
    val breathe = transition.animateFloat(
        1f,
        0.82f,
        infiniteRepeatable(tween(2500), RepeatMode.Reverse),
        "breatheGlow",
    )
    val path = animateColorAsState(c(0xFF8FA6C4, 0xFFFFD9A8, 0xFF6CF5C4), colorSpec, label = "path")
    val pathA = animateFloatAsState(f(0.5f, 0.85f, 1f), floatSpec, label = "pathA")
    val pulseA = animateFloatAsState(f(0f, 0.75f, 0.32f), floatSpec, label = "pulseA")
    // `pulse` runs from 0 to 1 linearly every 3.2s, then jumps back to 0 and starts again without
    // reversing.
    val pulse = transition.animateFloat(
        0f,
        1f,
        infiniteRepeatable(tween(3200, easing = LinearEasing)),
        "pulse",
    )
    val off = conn == Conn.Off

    Box(
        Modifier
            .fillMaxSize()
            .drawWithCache {
                // The horizon moves down as the screen gets wider. For example, an aspect of 0.45
                // places it at 0.545 × height.
                val horizon = size.height * (0.5f + 0.1f * aspect)
                SkyCacheDraw(sky1, sky2, sky3, sky4, horizon, haze, hazeA, glowC, glowE, off, glow, breathe)(this)
            },
    )
    // A one-slot array keeps the same `LandGeo` object alive across recompositions without causing
    // recomposition when it is replaced.
    val geos = remember { arrayOfNulls<LandGeo>(1) }
    Box(
        Modifier
            .fillMaxSize()
            .drawWithCache {
                val horizon = size.height * (0.5f + 0.1f * aspect)
                GroundCacheDraw(geos, horizon, haze, glowE, path, withPath, pathA, pulseA, pulse, off, glow, breathe)(this)
            },
    )
}

/** The glow only breathes while there is something going on. */
internal fun glowAlpha(off: Boolean, glow: State<Float>, breathe: State<Float>) =
    if (off) glow.value else glow.value * breathe.value

/** Time spent as "h ч m мин" or "m мин"; null for less than a minute. */
fun spent(seconds: Long): String? {
    // `minutes` is taken modulo 60. For example, 3725s gives 1 hour and 2 minutes, and exactly
    // 3600s gives "1 ч 0 мин".
    val hours = seconds / 3600L
    val minutes = seconds / 60L % 60L
    val text = if (hours > 0L) {
        "$hours ч $minutes мин"
    } else {
        // With no whole hours, anything under 60s yields null. For example, 59 gives null and
        // callers show no line.
        if (minutes <= 0L) return null
        "$minutes мин"
    }
    // Non-breaking spaces keep the duration on one line.
    return text.replace(' ', '\u00a0')
}

/** Horizontal offset of the trail at [t]: a slow drift plus a wave eased in by a smoothstep. */
fun trailX(t: Float): Float {
    // At t = 0 the wave term is sin(π) × 0.11, which is about 0, so the trail starts with no
    // sideways offset.
    val wave = sin(sqrt(t) * 5.0265484f + 3.1415927f) * 0.11f
    val ramp = (t * 3f).coerceIn(0f, 1f)
    // The factor (3 − 2r)r² eases the wave in. For example, t = 0.1 gives r = 0.3 and a factor of
    // 2.4 × 0.09 = 0.216. From t = 1/3 onward the wave is at full strength.
    return t * 0.1f + (3f - 2f * ramp) * (ramp * ramp) * wave
}
