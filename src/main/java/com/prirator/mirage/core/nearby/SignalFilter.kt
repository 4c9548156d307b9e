/*
 * Each add call runs one RSSI sample through median, smoothing, step choice and trend check, and
 * all state carries over between calls. Samples must therefore arrive in time order for the gap
 * test and the lookback to hold.
 */
package com.prirator.mirage.core.nearby

/**
 * Pure logic: live RSSI samples -> precision step + trend.
 *
 * Three stages: a short median absorbs single-packet spikes, an exponential
 * moving average produces the displayed dBm, and a hysteresis state machine
 * maps it to a step — promotion uses stricter thresholds than demotion,
 * so a value hovering at a boundary doesn't flicker. Trend compares the
 * current smoothed value against one a few seconds old, with its own hold so
 * it doesn't flicker either.
 *
 * [p0]: reference RSSI. Distance is `p0 - smoothedRssi`.
 */
class SignalFilter(
    private val p0: Int,
    startStep: NearbyStep? = null,
) {
    private val window = ArrayDeque<Int>()
    private var smoothed: Double? = null
    private val history = mutableListOf<Pair<Long, Double>>()
    private var step: NearbyStep? = startStep
    private var trend: NearbyTrend? = null
    private var trendMetAt = 0L
    private var lastAt: Long? = null

    fun add(atMs: Long, rssi: Int): SignalReading {
        // A long gap since the previous sample resets all state.
        val restored = lastAt?.let { atMs - it >= STALE_MS } ?: false
        if (restored) {
            window.clear()
            history.clear()
            smoothed = null
            step = null
            trend = null
        }
        lastAt = atMs

        window.addLast(rssi)
        if (window.size > WINDOW_SIZE) window.removeFirst()
        val median = median(window)

        // Example: smoothed -60 and median -70 give 0.3 × -70 + 0.7 × -60 = -63; with p0 -50 the
        // distance is 13.
        val current = smoothed?.let { ALPHA * median + (1 - ALPHA) * it } ?: median
        smoothed = current
        val distance = p0 - current
        val nextStep = nextStep(step, distance)
        step = nextStep

        // Lookback takes the newest entry at least four seconds old, and the trend stays unchanged
        // until one exists. A rise of 4 dB or more means Closer.
        while (history.size >= 2 && history[1].first <= atMs - TREND_WINDOW_MS) history.removeAt(0)
        val lookback = history.lastOrNull { it.first <= atMs - TREND_WINDOW_MS }
        if (lookback != null) {
            val delta = current - lookback.second
            when {
                delta >= TREND_THRESHOLD -> { trend = NearbyTrend.Closer; trendMetAt = atMs }
                delta <= -TREND_THRESHOLD -> { trend = NearbyTrend.Further; trendMetAt = atMs }
                // While the change stays inside the threshold, the trend is held until two seconds
                // have passed since it was last met, and then it is cleared.
                trend != null && atMs - trendMetAt >= TREND_CLEAR_MS -> trend = null
            }
        }
        history.add(atMs to current)

        return SignalReading(restored, median, current, distance, nextStep, trend)
    }

    companion object {
        const val STALE_MS = 5_000L
        const val TREND_WINDOW_MS = 4_000L
        private const val TREND_THRESHOLD = 4.0
        const val TREND_CLEAR_MS = 2_000L

        /** Hysteresis step selection; x is the distance in dB below the reference. */
        fun nextStep(from: NearbyStep?, x: Double): NearbyStep = when {
            // From RightHere, a distance of 12 stays RightHere though a fresh pick would be Close.
            // From Close, 24 stays Close instead of becoming Nearby.
            from == NearbyStep.RightHere && x <= 14 -> NearbyStep.RightHere
            from == NearbyStep.Close && x > 8.0 && x <= 26.0 -> NearbyStep.Close
            x <= 8 -> NearbyStep.RightHere
            x <= 22 -> NearbyStep.Close
            else -> NearbyStep.Nearby
        }

        fun median(values: Collection<Int>): Double {
            val sorted = values.sorted()
            val middle = sorted.size / 2
            return if (sorted.size % 2 == 1) sorted[middle].toDouble()
            else (sorted[middle - 1] + sorted[middle]) / 2.0
        }

        private const val WINDOW_SIZE = 5
        private const val ALPHA = 0.3
    }
}
