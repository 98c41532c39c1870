/*
 * Dispatches a single two-argument call to one of many small bodies picked by classId, so one
 * class serves as Compose text savers, Android path builders and composable content lambdas. Saver
 * branches take a save scope in p1 and a text value in p2. They return either one underlying field
 * or an ArrayList of fields, each passed through its own saver. Path branches take an AndroidPath
 * and a Float scale and append scaled segments to that path. Composable branches forward p1 and p2
 * as the composer and changed arguments. classId is a val, so every call on one instance runs the
 * same branch.
 */
package app.zalretia.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.SaveableHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.AndroidPath
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.BaselineShiftSaver
import androidx.compose.ui.text.ColorSaver
import androidx.compose.ui.text.EmojiSupportMatch
import androidx.compose.ui.text.FontStyleSaver
import androidx.compose.ui.text.FontSynthesisSaver
import androidx.compose.ui.text.FontWeightSaver
import androidx.compose.ui.text.HyphensSaver
import androidx.compose.ui.text.LineHeightStyleSaver
import androidx.compose.ui.text.LocaleListSaver
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.PlatformParagraphStyle
import androidx.compose.ui.text.PlatformParagraphStyleSaver
import androidx.compose.ui.text.ShadowSaver
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.SpanStyleSaver
import androidx.compose.ui.text.TextAlignSaver
import androidx.compose.ui.text.TextDecorationSaver
import androidx.compose.ui.text.TextDirectionSaver
import androidx.compose.ui.text.TextGeometricTransformSaver
import androidx.compose.ui.text.TextIndentSaver
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextMotionLinearitySaver
import androidx.compose.ui.text.TextMotionSaver
import androidx.compose.ui.text.TextUnitSaver
import androidx.compose.ui.text.UrlAnnotation
import androidx.compose.ui.text.VerbatimTtsAnnotation
import androidx.compose.ui.text.emojiSupportMatchSaver
import androidx.compose.ui.text.save
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextMotion
import androidx.compose.ui.text.LineBreakSaver
import androidx.compose.ui.unit.dp
import app.zalretia.net.Content

// Shared body for several lambdas; classId picks which one runs.
class IconTextOrSaverLambda(val classId: Int, marker: Byte) : Function2<Any?, Any?, Any?> {

    // This form always selects the Scrims body.
    constructor(classId: Int) : this(21, 0)

    // Runs a composable body through its compiled (composer, changed) form.
    @Suppress("UNCHECKED_CAST")
    private fun content(composer: Any?, changed: Any?, body: @Composable () -> Unit): Any? =
        (body as (Any?, Any?) -> Any?)(composer, changed)

    /**
     * p1 and p2 change meaning per branch, and each cast throws ClassCastException when the
     * argument type does not suit the current classId. The else branch always treats its arguments
     * as a path and a scale.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (classId) {
            4 -> {
                val scope = p1 as SaveableHolder
                val s = p2 as ParagraphStyle
                // Each property is saved through its matching saver at a fixed index, so list
                // order is the only record of which entry is which; reordering or inserting
                // entries changes the saved layout.
                arrayListOf<Any?>(
                    save(s.textAlign, TextAlignSaver, scope),
                    save(s.textDirection, TextDirectionSaver, scope),
                    save(s.lineHeight, TextUnitSaver, scope),
                    save(s.textIndent, TextIndentSaver, scope),
                    save(s.platformStyle, PlatformParagraphStyleSaver, scope),
                    save(s.lineHeightStyle, LineHeightStyleSaver, scope),
                    save(s.lineBreak, LineBreakSaver, scope),
                    save(s.hyphens, HyphensSaver, scope),
                    save(s.textMotion, TextMotionSaver, scope),
                )
            }
            6 -> {
                val scope = p1 as SaveableHolder
                val s = p2 as SpanStyle
                // Fourteen slots in field order. fontFeatureSettings is stored as its raw value
                // without a saver, and slot six holds the constant -1 for every style.
                arrayListOf<Any?>(
                    save(s.color, ColorSaver, scope),
                    save(s.fontSize, TextUnitSaver, scope),
                    save(s.fontWeight, FontWeightSaver, scope),
                    save(s.fontStyle, FontStyleSaver, scope),
                    save(s.fontSynthesis, FontSynthesisSaver, scope),
                    -1,
                    s.fontFeatureSettings,
                    save(s.letterSpacing, TextUnitSaver, scope),
                    save(s.baselineShift, BaselineShiftSaver, scope),
                    save(s.textGeometricTransform, TextGeometricTransformSaver, scope),
                    save(s.localeList, LocaleListSaver, scope),
                    save(s.background, ColorSaver, scope),
                    save(s.textDecoration, TextDecorationSaver, scope),
                    save(s.shadow, ShadowSaver, scope),
                )
            }

            8 -> {
                val scope = p1 as SaveableHolder
                val s = p2 as PlatformParagraphStyle
                // Two slots: includeFontPadding stored directly, then emojiSupportMatch passed
                // through its own saver.
                arrayListOf<Any?>(
                    s.includeFontPadding,
                    save(s.emojiSupportMatch, emojiSupportMatchSaver, scope)
                )
            }

            9 -> {
                val s = p2 as EmojiSupportMatch
                // Value-class wrappers like this one save as their single underlying value, with
                // no list around it.
                s.value
            }
            11 -> {
                val scope = p1 as SaveableHolder
                val s = p2 as TextMotion
                // linearity goes through a saver, while subpixelTextPositioning is stored as the
                // plain Boolean.
                arrayListOf<Any?>(
                    save(s.linearity, TextMotionLinearitySaver, scope),
                    s.subpixelTextPositioning
                )
            }
            3 -> {
                val s = p2 as VerbatimTtsAnnotation
                // The annotation reduces to its single string, so the saved form is just that
                // string.
                s.verbatim
            }
            5 -> {
                val s = p2 as UrlAnnotation
                s.url
            }
            7 -> {
                val scope = p1 as SaveableHolder
                val s = p2 as TextLinkStyles
                // The four states are saved in the order normal, focused, hovered, pressed, each
                // through the same span style saver.
                arrayListOf<Any?>(
                    save(s.style, SpanStyleSaver, scope),
                    save(s.focusedStyle, SpanStyleSaver, scope),
                    save(s.hoveredStyle, SpanStyleSaver, scope),
                    save(s.pressedStyle, SpanStyleSaver, scope),
                )
            }
            10 -> {
                val s = p2 as LineBreak
                // LineBreak packs its settings into one Int mask, so saving the mask keeps all of
                // them in one value.
                s.mask
            }
            2 -> {
                val s = p2 as LineHeightStyle.Mode
                s.value
            }
            1 -> {
                val s = p2 as LineHeightStyle.Trim
                s.value
            }
            // Path branches treat p2 as a scale and multiply every coordinate by s before
            // appending it. With s = 2, the first oval's Rect(5.8, 4.8, 12.2, 11.2) becomes
            // Rect(11.6, 9.6, 24.4, 22.4). Segments are added to whatever the path already holds,
            // so two calls on one path duplicate them.
            0 -> { val p=p1 as AndroidPath; val s=p2 as Float; p.run{
        addOval(Rect(5.8f*s,4.8f*s,12.2f*s,11.2f*s), Path.Direction.CounterClockwise)
        // The second cubic starts where the first one ends, so the two curves join at (9, 14)
        // times s.
        moveTo(3.5f*s,19f*s); cubicTo(4.1f*s,15.8f*s,6.3f*s,14f*s,9f*s,14f*s); cubicTo(11.7f*s,14f*s,13.9f*s,15.8f*s,14.5f*s,19f*s)
        addOval(Rect(14.6f*s,6.6f*s,19.4f*s,11.4f*s), Path.Direction.CounterClockwise)
        // A fresh moveTo starts this curve, so it is an open stroke that does not connect to the
        // oval before it.
        moveTo(16f*s,14.2f*s); cubicTo(18.4f*s,14.3f*s,20f*s,15.8f*s,20.5f*s,18.5f*s)
    } }

            12 -> {
                val s = p2 as TextMotion.Linearity
                s.value
            }
            // Composable branches pass p1 and p2 straight through content as the composer and
            // changed values, and return whatever the compiled body returns.
            13 -> content(p1, p2) { Glyph(Night.trail, Modifier.size(30.dp), IconChat) }

            // Content.t receives a key and a fallback string, so the shown text is whatever it
            // returns for that key.
            14 -> content(p1, p2) { Text(Content.t("pay.confirm_title", "Перевод на карту"), style = body) }

            15 -> content(p1, p2) { Glyph(Night.trail, icon = IconInfo) }

            16 -> content(p1, p2) { Text(Content.t("pay.cancel_title", "Отменить заявку?"), style = body) }

            17 -> content(p1, p2) { Text(Content.t("pay.cancel_body", "Если вы уже перевели деньги, не отменяйте — напишите нам в «Сообщения»."), style = small) }

            18 -> content(p1, p2) { Text(Content.t("pay.sent_title", "Сообщить о переводе"), style = body) }

            19 -> content(p1, p2) { Text(Content.t("fam.free_title", "Освободить место?"), style = body) }

            20 -> content(p1, p2) { Glyph(Night.trail, Modifier.size(26.dp), IconDownload) }

            // This branch passes the constant 1 as changed instead of p2, unlike the other
            // composable branches.
            21 -> content(p1, 1) { Scrims() }

            22 -> { val p=p1 as AndroidPath; val s=p2 as Float; p.run{
        // An open polyline through (5, 12.5), (10, 17) and (19, 7.5), each times s, bending at
        // (10, 17).
        moveTo(5f*s,12.5f*s); lineTo(10f*s,17f*s); lineTo(19f*s,7.5f*s)
    } }

            23 -> { val p=p1 as AndroidPath; val s=p2 as Float; p.run{
        moveTo(5f*s,12.5f*s); lineTo(10f*s,17f*s); lineTo(19f*s,7.5f*s)
    } }

            24 -> { val p=p1 as AndroidPath; val s=p2 as Float; p.run{
        // An open two-segment stroke bending at (16, 12). With s = 1.5 its points are (13.5, 7.5),
        // (24, 18) and (13.5, 28.5).
        moveTo(9f*s,5f*s); lineTo(16f*s,12f*s); lineTo(9f*s,19f*s)
    } }

            25 -> { val p=p1 as AndroidPath; val s=p2 as Float; p.run{
        // A full circle spanning (3, 3) to (21, 21) times s, centred at (12, 12) times s, with the
        // later strokes drawn inside it.
        addOval(Rect(3f*s,3f*s,21f*s,21f*s), Path.Direction.CounterClockwise)
        moveTo(9.6f*s,9.3f*s); cubicTo(9.6f*s,7.9f*s,10.7f*s,6.8f*s,12.1f*s,6.8f*s); cubicTo(13.5f*s,6.8f*s,14.6f*s,7.9f*s,14.6f*s,9.3f*s)
        cubicTo(14.6f*s,10.4f*s,13.9f*s,11.3f*s,13f*s,11.7f*s); cubicTo(12.3f*s,12f*s,12f*s,12.5f*s,12f*s,13.2f*s); lineTo(12f*s,13.8f*s)
        // This segment is only 0.05 times s long, so its visible size comes mostly from the stroke
        // width and cap rather than from its length.
        moveTo(12f*s,17f*s); lineTo(12f*s,17.05f*s)
    } }

            26 -> { val p=p1 as AndroidPath; val s=p2 as Float; p.run{
        // Two diagonals crossing at (12, 12) times s. The second moveTo keeps them from joining
        // into one stroke.
        moveTo(6f*s,6f*s); lineTo(18f*s,18f*s); moveTo(18f*s,6f*s); lineTo(6f*s,18f*s)
    } }

            27 -> { val p=p1 as AndroidPath; val s=p2 as Float; p.run{
        moveTo(8f*s,21f*s); lineTo(8f*s,13f*s); cubicTo(8f*s,9.5f*s,10.5f*s,7.5f*s,14f*s,7.5f*s); lineTo(19f*s,7.5f*s)
        moveTo(15.5f*s,4f*s); lineTo(19f*s,7.5f*s); lineTo(15.5f*s,11f*s)
        // Three separate strokes, each started by moveTo. The last one climbs to (8, 3.5) and
        // comes back down, meeting the top of the vertical line before it.
        moveTo(8f*s,9f*s); lineTo(8f*s,3.5f*s); moveTo(5f*s,6.5f*s); lineTo(8f*s,3.5f*s); lineTo(11f*s,6.5f*s)
    } }

            28 -> { val p=p1 as AndroidPath; val s=p2 as Float; p.run{
        // A vertical line from (12, 19) up to (12, 5), then a separate two-segment stroke whose
        // peak sits on that line's top end.
        moveTo(12f*s,19f*s); lineTo(12f*s,5f*s); moveTo(6f*s,11f*s); lineTo(12f*s,5f*s); lineTo(18f*s,11f*s)
    } }

            else -> { val p=p1 as AndroidPath; val s=p2 as Float; p.run{
        // Reached for any classId outside 0 to 28, including negative ids. It is the only path
        // branch that calls close, so the outline returns to (4, 5) and ends closed.
        moveTo(4f*s,5f*s); lineTo(20f*s,5f*s); lineTo(20f*s,16f*s); lineTo(10f*s,16f*s); lineTo(5f*s,20f*s); lineTo(5f*s,16f*s); lineTo(4f*s,16f*s); close()
    } }

        }
    }
}
