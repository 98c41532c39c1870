/*
 * The pieces of the app's windows that the main screen and MainActivity call: the top banner bar,
 * the corner glyphs, the Russian day plural, the pay-details lookup and the resource warm-up; and
 * the parts the other screens are built from: the screen frame, cards, buttons, chips, discs and
 * glyphs.
 */
package app.zalretia.ui

import android.content.res.Resources
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.zalretia.net.Account
import app.zalretia.net.Content
import com.myuon.app.R

/**
 * Where a banner's button goes: the root provides the router for the action string ("renew",
 * "help:topic", …). BannerBar's own callbacks only open, close and dismiss it.
 */
val LocalBannerAction = staticCompositionLocalOf<(String) -> Unit> { {} }

/**
 * One banner: its text (two lines until tapped open), a close mark and, while open, its button.
 * An important banner gets an attention-coloured edge.
 */
@Composable
fun BannerBar(banner: Content.Banner, onExpand: (Boolean) -> Unit, onDismiss: () -> Unit, modifier: Modifier) {
    var open by remember(banner.id) { mutableStateOf(false) }
    val onAction = LocalBannerAction.current
    val textStyle = TextStyle(Night.text1, 16.sp, fontFamily = Onest, lineHeight = 22.sp)
    Column(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Night.glass)
            .border(1.dp, if (banner.important) Signal.attention else Night.hairline, RoundedCornerShape(16.dp))
            .clickable { open = !open; onExpand(open) }
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Text(
                banner.text,
                modifier = Modifier.weight(1f),
                style = textStyle,
                maxLines = if (open) Int.MAX_VALUE else 2,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                "✕",
                modifier = Modifier.padding(start = 12.dp).clickable(onClick = onDismiss),
                style = textStyle.copy(color = Night.text2),
            )
        }
        val label = banner.buttonLabel
        val action = banner.action
        if (open && label != null && action != null) {
            Text(
                label,
                modifier = Modifier.padding(top = 10.dp).clickable { open = false; onExpand(false); onAction(action) },
                style = TextStyle(Night.trail, 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = Onest),
            )
        }
    }
}

/** The icons drawn in the corner buttons of the main screen. */
enum class ZalretiaGlyph { MESSAGES, MORE }

/**
 * Draws [glyph] as a light stroke in the 24-unit grid of the canvas it is given (the 24dp canvas
 * of a corner button).
 */
fun DrawScope.drawZalretiaGlyph(glyph: ZalretiaGlyph) {
    val s = size.minDimension / 24f
    when (glyph) {
        // The speech bubble of the icon set: a box with a tail at its lower left.
        ZalretiaGlyph.MESSAGES -> {
            val p = Path().apply {
                moveTo(4f * s, 5f * s); lineTo(20f * s, 5f * s); lineTo(20f * s, 16f * s); lineTo(10f * s, 16f * s)
                lineTo(5f * s, 20f * s); lineTo(5f * s, 16f * s); lineTo(4f * s, 16f * s); close()
            }
            drawPath(p, Night.text1, style = Stroke(1.8f * s, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
        // Three dots in a row.
        ZalretiaGlyph.MORE -> for (x in listOf(6f, 12f, 18f)) drawCircle(Night.text1, 1.8f * s, Offset(x * s, 12f * s))
    }
}

/** The Russian word for «день» after [n]: 1 день, 2 дня, 5 дней, 11 дней, 21 день. */
fun daysWord(n: Int): String {
    val tens = n % 100
    return when {
        tens in 11..14 -> "дней"
        n % 10 == 1 -> "день"
        n % 10 in 2..4 -> "дня"
        else -> "дней"
    }
}

/**
 * The operator's message with the payment details for [pay]: the latest message from the
 * operator that names the request as «№<id>»; null until one has come.
 */
fun payDetails(pay: Account.PayRequest, list: List<Content.Msg>): Content.Msg? =
    list.lastOrNull { m -> !m.mine && Regex("№(\\d+)").findAll(m.text).any { it.groupValues[1] == pay.id.toString() } }

/**
 * Warms the Onest font, the notification icon and the message-pattern mask, so the first screens
 * do not load them on the main thread. Run on a plain thread; a failure only skips the warm-up.
 */
fun preloadResources(res: Resources) {
    runCatching {
        res.getFont(R.font.onest)
        res.getDrawable(R.drawable.ic_stat_muon, null)
        Wall.INSTANCE.mask(res)
    }
}

/** The divider between rows in a card: white at about 6%. */
val Hair6 = Color(0x0FFFFFFF)

// The text styles of the windows.

val body = TextStyle(Night.text1, fontSize = 19.sp, fontFamily = Onest, lineHeight = 28.sp)

val small = TextStyle(Night.text2, fontSize = 16.sp, fontFamily = Onest, lineHeight = 22.sp)

val link = TextStyle(Night.trail, fontSize = 18.sp, fontWeight = FontWeight.W600, fontFamily = Onest)

val h2 = TextStyle(Night.text1, fontSize = 22.sp, fontWeight = FontWeight.W600, fontFamily = Onest, lineHeight = 28.sp)

/**
 * A screen under the main one: a back chevron and the [title] (with an optional [subtitle] under
 * it) over the night background, then the [content] column.
 */
@Composable
fun Screen(
    title: String,
    onBack: () -> Unit,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    BackHandler(onBack = onBack)
    Column(
        modifier.fillMaxSize().background(Night.bgBase).statusBarsPadding().navigationBarsPadding()
            .padding(horizontal = 20.dp),
    ) {
        Row(Modifier.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(40.dp).clip(CircleShape).clickable(onClick = onBack), contentAlignment = Alignment.Center) {
                Glyph(Night.text1, icon = IconBack)
            }
            Text(title, Modifier.padding(start = 8.dp), style = h2)
        }
        if (subtitle != null) Text(subtitle, Modifier.padding(bottom = 12.dp), style = small)
        content()
    }
}

/** The app's card: glass over the night, a hairline edge (or [color]'s), 20 dp inside. */
@Composable
fun MuonCard(
    color: Color? = null,
    contentPadding: PaddingValues? = null,
    horizontalAlignment: Alignment.Horizontal? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Night.glass)
            .border(1.dp, color ?: Night.hairline, RoundedCornerShape(20.dp))
            .padding(contentPadding ?: PaddingValues(20.dp)),
        horizontalAlignment = horizontalAlignment ?: Alignment.Start,
        content = content,
    )
}

/**
 * The main action of a screen: the landscape's [Primary] button, with the trail glow under it when
 * [glow] is set; [tag] names it for tests.
 */
@Composable
fun PrimaryButton(text: String, tag: String? = null, enabled: Boolean = true, glow: Boolean = false, onClick: () -> Unit) {
    Box(Modifier.drawBehind(TrailGlowDraw(glow && enabled)).then(if (tag != null) Modifier.testTag(tag) else Modifier)) {
        Primary(text, enabled, onClick)
    }
}

/** The second action: the same size as [PrimaryButton], outlined in the trail colour. */
@Composable
fun SecondaryButton(text: String, tag: String? = null, enabled: Boolean = true, glow: Boolean = false, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().height(56.dp).clip(RoundedCornerShape(16.dp))
            .border(1.dp, if (enabled) Night.trail else Night.hairline, RoundedCornerShape(16.dp))
            .drawBehind(TrailGlowDraw(glow && enabled))
            .clickable(enabled = enabled, onClick = onClick)
            .then(if (tag != null) Modifier.testTag(tag) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, style = link.copy(color = if (enabled) Night.trail else Night.text3))
    }
}

/** A small rounded label in [color] on a faint fill of the same colour. */
@Composable
fun Chip(text: String, color: Color) {
    Text(
        text,
        Modifier.clip(RoundedCornerShape(50)).background(color.copy(alpha = 0.14f)).padding(horizontal = 10.dp, vertical = 4.dp),
        style = small.copy(color = color, fontSize = 14.sp, fontWeight = FontWeight.W600),
    )
}

/** A round disc of [size] tinted with [color], holding an icon. */
@Composable
fun IconDisc(color: Color, size: Dp = 52.dp, content: @Composable () -> Unit) {
    Box(Modifier.size(size).clip(CircleShape).background(color.copy(alpha = 0.14f)), contentAlignment = Alignment.Center) {
        content()
    }
}

/** An icon: the path [icon] builds in the 24-unit grid (scaled by its second argument), stroked in [color]. */
@Composable
fun Glyph(color: Color, modifier: Modifier = Modifier.size(24.dp), icon: (Path, Float) -> Unit) {
    Canvas(modifier) {
        val s = size.minDimension / 24f
        drawPath(Path().also { icon(it, s) }, color, style = Stroke(1.8f * s, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

/** The back chevron: the forward chevron of the icon set, turned to the left. */
val IconBack: (Path, Float) -> Unit = { p, s -> p.moveTo(15f * s, 5f * s); p.lineTo(8f * s, 12f * s); p.lineTo(15f * s, 19f * s) }
