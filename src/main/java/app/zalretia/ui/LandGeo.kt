package app.zalretia.ui

import androidx.compose.ui.graphics.Path
import kotlin.math.max
import kotlin.math.pow

/**
 * Геометрия мира для текущего размера экрана: все пути строятся один раз
 * при создании объекта.
 *
 * `hy` — абсолютный y линии горизонта: земля между ней и низом экрана.
 */
class LandGeo(val w: Float, val h: Float, val hy: Float) {
    // Доли — в единицах ширины, отсчёт от линии горизонта. Все формы плавные
    // (кубические кривые).
    fun y(x: Float): Float = hy + x * w
    /** [far] — дальний план; [back] и [front] — склоны, сходящиеся в центре
     *  горизонта. */
    val far = Path()
    val back = Path()
    val front = Path()
    /** Полосы вдоль кромок [back] и [front]. */
    val backRim = Path()
    val frontRim = Path()
    /** Тропа: лента вдоль trailX, расширяющаяся к низу экрана. */
    val trail = Path()
    /** Ореол тропы: 12 лент, каждая шире предыдущей. */
    val halo = Array(12) { Path() }

    init {
        far.moveTo(-w * 0.02f, y(-0.20f))
        far.cubicTo(w * 0.10f, y(-0.27f), w * 0.25f, y(-0.17f), w * 0.38f, y(-0.07f))
        far.cubicTo(w * 0.44f, y(0.025f), w * 0.56f, y(0.025f), w * 0.62f, y(-0.07f))
        far.cubicTo(w * 0.74f, y(-0.16f), w * 0.86f, y(-0.30f), w * 1.02f, y(-0.25f))
        far.lineTo(w * 1.02f, h); far.lineTo(-w * 0.02f, h); far.close()

        // The rim repeats the slope's upper curve exactly, so the two top edges coincide.
        arrayOf(backRim, back).forEach { p ->
            p.moveTo(w * 1.02f, y(-0.210f))
            p.cubicTo(w * 0.860f, y(-0.210f), w * 0.640f, y(-0.075f), w * 0.500f, y(0.000f))
        }
        back.cubicTo(w * 0.420f, y(0.043f), w * 0.320f, y(0.080f), w * 0.160f, y(0.120f))
        back.lineTo(w * 0.160f, h); back.lineTo(w * 1.02f, h); back.close()

        arrayOf(frontRim, front).forEach { p ->
            p.moveTo(-w * 0.02f, y(-0.155f))
            p.cubicTo(w * 0.140f, y(-0.165f), w * 0.360f, y(-0.075f), w * 0.500f, y(0.000f))
        }
        front.cubicTo(w * 0.600f, y(0.0536f), w * 0.760f, y(0.100f), w * 1.020f, y(0.150f))
        front.lineTo(w * 1.02f, h); front.lineTo(-w * 0.02f, h); front.close()

        // Тропа и ореол строятся по 181 точке, от горизонта к низу экрана.
        val land = h - hy
        val xs = FloatArray(181); val ys = FloatArray(181)
        val eps = FloatArray(181); val halfs = FloatArray(181)
        for (i in 0..180) {
            // Exponent 1.5 crowds samples near the horizon, and the 1.03 factor puts the last
            // point below the screen bottom. Example: i = 90 gives 0.5^1.5 · 1.03 ≈ 0.364 of the
            // land height.
            val eu = (i / 180f).toDouble().pow(1.5).toFloat() * 1.03f
            // Clamped at 0 so trailX is never sampled above the horizon. At i = 0 the difference
            // spans only 0.002.
            val du = max(eu - 0.002f, 0f); val dv = eu + 0.002f
            // наклон тропы на экране: чем он больше, тем шире лента
            val dx1 = (trailX(dv) - trailX(du)) * w / ((dv - du) * land)
            eps[i] = eu; xs[i] = trailX(eu) * w + w / 2f
            ys[i] = eu * land + hy
            halfs[i] = eu.pow(1.1f) * 0.24f * w / 2f * (1f + dx1 * dx1).pow(0.25f)
        }
        ribbon(xs, ys, trail) { halfs[it] }

        for (k in halo.indices) {
            // Example: k = 11 gives spread = 0.075·w, and k = 0 about 0.0014·w.
            val spread = w * 0.075f * ((k + 1f) / halo.size).pow(1.6f)
            ribbon(xs, ys, halo[k]) { eps[it] * spread + halfs[it] }
        }
    }

    private companion object {
        /** Замкнутая лента: левый край сверху вниз, правый снизу вверх;
         *  [half] — полуширина в точке i. */
        fun ribbon(xs: FloatArray, ys: FloatArray, path: Path, half: (Int) -> Float) {
            // At point 0 eu is 0, so the trail and every halo ribbon have zero half-width there
            // and start at a sharp tip.
            path.moveTo(xs[0], ys[0])
            for (i in 1..180) path.lineTo(xs[i] - half(i), ys[i])
            for (i in 180 downTo 1) path.lineTo(xs[i] + half(i), ys[i])
            path.close()
        }
    }
}
