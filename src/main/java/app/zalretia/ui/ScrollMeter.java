/*
 * The constructor fixes the frame period from the display refresh rate and starts the callback
 * thread. The listener and flush share the sample arrays, n and the late and big counters only
 * under lock, while moving is volatile and read without it. flush snapshots and resets the batch
 * inside the lock. It then sorts, formats, logs and sends on a new thread, so the caller does not
 * wait for that work.
 */
package app.zalretia.ui;

import android.content.Context;
import android.os.Build;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Display;
import android.view.FrameMetrics;
import android.view.Window;

import androidx.profileinstaller.ProfileVerifier;

import app.zalretia.net.DeviceIdentity;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

import kotlin.text.StringsKt;

/**
 * Field measurement of message-list scroll smoothness. While {@link #moving} is set, the
 * frame-metrics listener records total, UI-thread and GPU durations per frame;
 * {@link #flush()} turns them into a percentile summary, logs it and sends it as a receipt.
 */
public final class ScrollMeter {

    public final Context ctx;
    public final Window window;
    public final float periodMs;   // frame period at the display refresh rate
    public final float hz;         // display refresh rate, 60 when it can't be read
    public final HandlerThread thread; // frame-callback delivery thread
    // Three parallel sample arrays, grown by doubling when full.
    public final Object lock = new Object();
    /**
     * Set by the scrolling code and read on the callback thread without the lock. Frames that
     * arrive while it is false are dropped entirely and are not counted as late or big.
     */
    public volatile boolean moving;
    /**
     * Number of valid samples; only indexes below n in the three arrays hold data from the current
     * batch.
     */
    public int n;
    public float[] total = new float[4096];
    public float[] ui = new float[4096];
    public float[] gpu = new float[4096]; // -1 on pre-S devices
    /**
     * late counts frames past their deadline plus 0.5 ms, and big counts frames over two periods.
     * flush resets both together with n.
     */
    public int late, big;

    // Records every frame drawn while a scroll is in progress.
    public final Window.OnFrameMetricsAvailableListener listener =
            new Window.OnFrameMetricsAvailableListener() {
                @Override public void onFrameMetricsAvailable(Window w, FrameMetrics fm, int drop) {
                    if (!moving) return;
                    if (fm.getMetric(FrameMetrics.FIRST_DRAW_FRAME) == 1) return; // warm-up, not jank
                    float totalMs = fm.getMetric(FrameMetrics.TOTAL_DURATION) / 1_000_000f;
                    // UI time is the sum of the input, animation, layout, draw and sync stages,
                    // converted from nanoseconds; for example, 16_600_000 ns becomes 16.6 ms.
                    float uiMs = (fm.getMetric(FrameMetrics.INPUT_HANDLING_DURATION)
                            + fm.getMetric(FrameMetrics.ANIMATION_DURATION)
                            + fm.getMetric(FrameMetrics.LAYOUT_MEASURE_DURATION)
                            + fm.getMetric(FrameMetrics.DRAW_DURATION)
                            + fm.getMetric(FrameMetrics.SYNC_DURATION)) / 1_000_000f;
                    float gpuMs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? fm.getMetric(FrameMetrics.GPU_DURATION) / 1_000_000f : -1f;
                    // From S the frame's own deadline is the baseline for lateness; before S the
                    // nominal period is used instead, for example 16.7 ms at 60 Hz.
                    float expected = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? fm.getMetric(FrameMetrics.DEADLINE) / 1_000_000f : periodMs;
                    synchronized (lock) {
                        // Capacity doubles from 4096 to 8192, 16384, 32768 and 65536. At 65536 the
                        // cap check holds, so storage stops at 65536 samples, and later frames are
                        // neither stored nor counted as late or big.
                        if (n == total.length) {
                            if (n >= 60_000) return; // bound memory
                            total = Arrays.copyOf(total, n * 2);
                            ui = Arrays.copyOf(ui, n * 2);
                            gpu = Arrays.copyOf(gpu, n * 2);
                        }
                        total[n] = totalMs; ui[n] = uiMs; gpu[n] = gpuMs;
                        n++;
                        // At 60 Hz before S, a 17.5 ms frame counts as late (over 16.7 + 0.5) but
                        // not as big (under 33.3).
                        if (totalMs > expected + 0.5f) late++;         // missed its own deadline
                        if (totalMs > periodMs * 2f) big++;            // longer than two refresh periods
                    }
                }
            };

    public ScrollMeter(Context ctx, Window window) {
        this.ctx = ctx;
        this.window = window;
        // 60 is kept if no display is found or reading it throws.
        float hz = 60f;
        try {
            // From R the context's display is used; earlier versions go through the window
            // manager's default display.
            Display d = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? ctx.getDisplay() : window.getWindowManager().getDefaultDisplay();
            if (d != null) hz = d.getRefreshRate();
        } catch (Throwable ignored) {}
        this.hz = hz;
        // For example, 90 Hz gives 11.1 ms per frame, so big frames are those over 22.2 ms.
        periodMs = 1000f / hz;
        thread = new HandlerThread("scroll-meter"); // frame-callback delivery thread
        thread.start();
    }

    public static final String formatMs(float v) { return String.format(Locale.ROOT, "%.1f", v); }
    /**
     * Takes the rank just below p with no interpolation. For 100 samples, p=0.9 reads index
     * (int)(99*0.9)=89. The array must be sorted and non-empty.
     */
    public static final float percentile(float[] sorted, double p) { return sorted[(int) ((sorted.length - 1) * p)]; }

    public final void flush() {
        float[] tt; float[] uu; float[] gg; int nl; int nb;
        synchronized (lock) {
            // Only the first n entries are copied, so the background work owns private arrays
            // while recording continues into the originals.
            tt = Arrays.copyOf(total, n);
            uu = Arrays.copyOf(ui, n);
            gg = Arrays.copyOf(gpu, n);
            nl = late; nb = big;
            n = 0; // keep the storage (incl. grown arrays) for the next window
            late = 0; big = 0;
        }
        // Batches under 30 frames are discarded after the reset above, so nothing is logged or
        // sent. This also means the percentile calls below never see an empty array.
        if (tt.length < 30) return; // too few frames for a receipt
        Context appCtx = ctx.getApplicationContext();
        new Thread(() -> {
            // Each array is sorted on its own, so the total, UI and GPU percentiles can come from
            // different frames.
            Arrays.sort(tt);
            Arrays.sort(uu);
            Arrays.sort(gg);
            String aot;
            try {
                var st = ProfileVerifier.getCompilationStatusAsync().get();
                // aot is 1 when the app is compiled with a profile, q when a profile is queued for
                // compilation, 0 otherwise, and ? when the status lookup fails.
                aot = st.isCompiledWithProfile() ? "1" : st.hasProfileEnqueuedForCompilation() ? "q" : "0";
            } catch (Throwable ignored) { aot = "?"; }
            // Every character other than a letter, digit, underscore, dot or hyphen becomes an
            // underscore, and the result is cut to 40 characters. This keeps the device name from
            // breaking the space-separated key=value summary.
            String dev = Pattern.compile("[^A-Za-z0-9_.-]")
                    .matcher(Build.MANUFACTURER + "_" + Build.MODEL).replaceAll("_");
            dev = StringsKt.take(dev, 40);
            // j is the share of late frames in percent; for example, 5 late frames out of 200
            // formats as 2.5.
            String summary = "f=" + tt.length
                    + " j=" + formatMs(nl * 100f / tt.length)
                    + " big=" + nb
                    + " t50=" + formatMs(percentile(tt, 0.5)) + " t90=" + formatMs(percentile(tt, 0.9))
                    + " t99=" + formatMs(percentile(tt, 0.99))
                    + " u50=" + formatMs(percentile(uu, 0.5)) + " u90=" + formatMs(percentile(uu, 0.9))
                    + " u99=" + formatMs(percentile(uu, 0.99))
                    + (gg[0] >= 0 ? " g50=" + formatMs(percentile(gg, 0.5))
                                   + " g90=" + formatMs(percentile(gg, 0.9)) : "")
                    + " hz=" + (int) hz
                    + " aot=" + aot
                    + " v=32"
                    + " sdk=" + Build.VERSION.SDK_INT
                    + " dev=" + dev;
            Log.i("ScrollMeter", "messages_scroll " + summary);
            // Best-effort send via the receipts route; a failed send is only logged.
            try {
                var id = appCtx.getSharedPreferences("device", Context.MODE_PRIVATE)
                        .getString("device_id", null);
                // Without a stored device_id nothing is sent; the summary has already been logged
                // at this point.
                if (id == null) return;
                String body = new org.json.JSONArray()
                        .put(new org.json.JSONObject()
                                .put("target", "local/ui:messages_scroll " + summary)
                                .put("verdict", "ok").put("outcome", "UI_METRICS")
                                .put("probe_bytes", tt.length)
                                .put("core_version", "0.32"))
                        .toString();
                // The same path and the exact body bytes written below are passed to
                // signedHeaders, whose entries become request headers.
                String path = "/v1/devices/" + id + "/receipts";
                var conn = (java.net.HttpURLConnection)
                        new java.net.URL("https://advisor.example" + path).openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                conn.setRequestProperty("Content-Type", "application/json");
                DeviceIdentity deviceIdentity = new DeviceIdentity(appCtx);
                var bytes = body.getBytes(StandardCharsets.UTF_8);
                for (var h : deviceIdentity.signedHeaders(path, bytes).entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(bytes);
                }
                // Reading the response code completes the request; the status is only logged.
                Log.i("ScrollMeter", "sent: " + conn.getResponseCode());
                conn.disconnect();
            } catch (Throwable e) {
                Log.w("ScrollMeter", "send failed: " + e.getMessage());
            }
        }).start();
    }
}
