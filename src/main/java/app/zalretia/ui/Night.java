package app.zalretia.ui;

import androidx.compose.ui.graphics.ColorKt;

/** Цвета ночной темы. */
public abstract class Night {
    /**
     * Literals are 0xAARRGGBB. For example, glass alpha 0xB8 is 184/255, about 72% opaque.
     */
    public static final long bgBase     = ColorKt.Color(0xFF060B17L);
    public static final long glow       = ColorKt.Color(0xFF8AF5EAL);
    public static final long horizon    = ColorKt.Color(0xFFFFB26BL);
    public static final long trail      = ColorKt.Color(0xFF3FE0D0L);
    public static final long glass      = ColorKt.Color(0xB80F1A2EL);
    /**
     * This literal is an int, not a long. Alpha 0x14 is 20/255, about 8% opaque.
     */
    public static final long hairline   = ColorKt.Color(0x14FFFFFF);
    public static final long text1      = ColorKt.Color(0xFFEEF3FAL);
    public static final long text2      = ColorKt.Color(0xFF9DAAC0L);
    public static final long text3      = ColorKt.Color(0xFF5F6C84L);
}
