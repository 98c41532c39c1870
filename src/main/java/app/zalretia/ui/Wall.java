package app.zalretia.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.compose.ui.graphics.ColorKt;

import com.myuon.app.R;

/**
 * Colors of the wall behind the message list and the tiled message-pattern mask.
 */
public final class Wall {
    /**
     * Single shared instance; the mask cache is static, so all callers share one bitmap.
     */
    private Wall() {}
    public static final Wall INSTANCE = new Wall();

    public static final long top = ColorKt.Color(0xFF0B1424L);     // wall, top
    public static final long bottom = ColorKt.Color(0xFF0E1A2EL);  // wall, bottom
    public static final long chip = ColorKt.Color(0xE617243BL);    // chip fill
    public static final long theirs = ColorKt.Color(0xFF17243BL);  // their bubble fill
    public static final long mine = ColorKt.Color(0xFF123A44L);    // my bubble fill
    public static final long sendOff = ColorKt.Color(0xFF1C545CL); // send button, disabled
    public static final long time = ColorKt.Color(0xFF8592AAL);    // timestamp text
    public static final float TILE = 380f;                         // pattern tile size

    /** Decodes the message-pattern mask once (ALPHA_8, unscaled) and caches it. */
    public final Bitmap mask(Resources res) {
        // Double-checked locking on the volatile field: the local copy avoids a second volatile
        // read, and the check under the lock keeps racing threads from decoding twice.
        Bitmap m = mask;
        if (m == null) {
            synchronized (this) {
                m = mask;
                if (m == null) {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // ALPHA_8 keeps only alpha, one byte per pixel; inScaled false keeps the
                    // resource's pixel size regardless of screen density.
                    opts.inPreferredConfig = Bitmap.Config.ALPHA_8;
                    opts.inScaled = false;
                    // If decoding returns null nothing is cached, so the next call tries again.
                    m = BitmapFactory.decodeResource(res, R.drawable.msg_pattern, opts);
                    mask = m;
                }
            }
        }
        return m;
    }

    public static volatile Bitmap mask;
}
