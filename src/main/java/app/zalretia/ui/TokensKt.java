package app.zalretia.ui;

import androidx.compose.animation.core.CubicBezierEasing;
import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.graphics.ColorKt;
import androidx.compose.ui.text.font.Font;
import androidx.compose.ui.text.font.FontListFontFamily;
import androidx.compose.ui.text.font.FontVariation;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.text.font.ResourceFont;
import androidx.compose.ui.text.internal.InlineClassHelperKt;

import java.util.Arrays;
import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * Shared design tokens: the emphasized easing curve, the Onest font family and the seat palette.
 */
public abstract class TokensKt {

    /** Emphasized easing curve. */
    public static final CubicBezierEasing Emphasized = new CubicBezierEasing(0.2f, 0.0f, 0.0f, 1.0f);

    /** Onest in weights 400, 500 and 600, each set through the variable 'wght' axis. */
    public static final FontListFontFamily Onest = new FontListFontFamily(Arrays.<Font>asList(
        onest(400), onest(500), onest(600)
    ));

    /**
     * Builds one Onest resource font whose declared weight and variation setting both come from
     * wght, so weight matching and the rendered axis use the same value.
     */
    public static final ResourceFont onest(int wght) {
        FontWeight weight = new FontWeight(wght);
        // Valid range is 1 to 1000 inclusive; 0 or 1001 throws IllegalArgumentException before any
        // font is created.
        if (1 > wght || wght >= 1001) {
            InlineClassHelperKt.throwIllegalArgumentException("'wght' value must be in [1, 1000]. Actual: " + wght);
        }
        return new ResourceFont(
            /* weight = */ weight,
            /* variationSettings = */ new FontVariation.Settings(new FontVariation.Setting[] { new FontVariation.SettingInt(wght) })
        );
    }

    /** Fixed seat palette, one color per seat index. */
    public static final List<Color> SeatColors = CollectionsKt.listOf(
        new Color(ColorKt.Color(0xFF3FE0D0L)),   // 0
        new Color(ColorKt.Color(0xFFFFB26BL)),   // 1
        new Color(ColorKt.Color(0xFFB9A2FFL)),   // 2
        new Color(ColorKt.Color(0xFF36F0A0L)),   // 3
        new Color(ColorKt.Color(0xFF7CC4FFL)),   // 4
        new Color(ColorKt.Color(0xFFFF9EC4L))    // 5
    );
}
