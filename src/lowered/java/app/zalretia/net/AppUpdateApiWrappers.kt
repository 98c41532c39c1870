/*
 * Thin wrappers that call newer Android text, package-manager and intent APIs through single
 * functions, so callers do not touch those signatures directly. Each function either builds a
 * platform object with fixed arguments or forwards its parameters unchanged. None of them holds
 * state, so they can be called in any order.
 */
package app.zalretia.net

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.text.LineBreakConfig
import android.text.BoringLayout
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristic
import android.text.TextPaint
import android.text.TextUtils
import android.view.inputmethod.EditorBoundsInfo

internal object AppUpdateApiWrappers {
    fun newBoringLayout(
        text: CharSequence,
        paint: TextPaint,
        outerWidth: Int,
        align: Layout.Alignment,
        metrics: BoringLayout.Metrics,
        includePad: Boolean,
        ellipsize: TextUtils.TruncateAt?,
        ellipsizedWidth: Int
    ): BoringLayout {
        // Line spacing is fixed at a multiplier of 1.0 and an extra of 0, and the final true turns
        // on fallback line spacing, matching the flag passed in boringMetrics.
        return BoringLayout(
            text,
            paint,
            outerWidth,
            align,
            1.0f,
            0.0f,
            metrics,
            includePad,
            ellipsize,
            ellipsizedWidth,
            true
        )
    }

    fun packageInfoFlags(): PackageManager.PackageInfoFlags {
        // The flag value is a fixed constant, so every caller gets the same package-info query
        // flags.
        return PackageManager.PackageInfoFlags.of(134217728L)
    }

    fun resolveInfoFlags(): PackageManager.ResolveInfoFlags {
        return PackageManager.ResolveInfoFlags.of(0L)
    }

    fun newLineBreakConfigBuilder(): LineBreakConfig.Builder {
        return LineBreakConfig.Builder()
    }

    fun boringMetrics(
        text: CharSequence,
        paint: TextPaint,
        textDir: TextDirectionHeuristic
    ): BoringLayout.Metrics? {
        // Returns null when the text cannot be laid out as a single boring line; passing null for
        // metrics makes the platform allocate a new Metrics object.
        return BoringLayout.isBoring(text, paint, textDir, true, null)
    }

    fun newEditorBoundsInfoBuilder(): EditorBoundsInfo.Builder {
        return EditorBoundsInfo.Builder()
    }

    fun getParcelableIntentExtra(intent: Intent): Any? {
        // The typed lookup yields null when the extra is absent or is not an Intent.
        return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
    }

    fun setLineBreakConfig(builder: StaticLayout.Builder, lineBreakConfig: LineBreakConfig) {
        builder.setLineBreakConfig(lineBreakConfig)
    }
}
