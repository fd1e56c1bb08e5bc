/*
 * Flags collision-like spikes in gravity-free acceleration, weighting the ax/az plane far above
 * ay. The first eight samples seed an exponential baseline. After that, a rise above the baseline
 * that meets both thresholds outside the debounce window becomes an event. The event's side comes
 * from the last yaw rate passed to onGyroYaw, and it is latched for latchDurationMs.
 */
package jp.dordenex.methings.device

import kotlin.math.hypot

class BumpDetector(
    private val spikeThresholdMps2: Double = 10.5,
    private val minHorizontalMps2: Double = 8.5,
    private val debounceMs: Long = 1_200L,
    private val latchDurationMs: Long = 800L,
) {
    data class BumpEvent(
        val side: String,
        val peakMps2: Double,
        val timestampMs: Long,
    )

    private var baselineMps2: Double = 0.0
    private var sampleCount: Int = 0
    /**
     * Starts far in the past so the first spike passes the debounce check.
     */
    private var lastBumpMs: Long = -4_611_686_018_427_387_904L
    private var latestGyroYawRadS: Double = 0.0
    private var latchedBump: BumpEvent? = null

    fun reset() {
        baselineMps2 = 0.0
        sampleCount = 0
        lastBumpMs = -4_611_686_018_427_387_904L
        latestGyroYawRadS = 0.0
        latchedBump = null
    }

    fun onGyroYaw(yawRadS: Double) {
        latestGyroYawRadS = yawRadS
    }

    /**
     * Feed one linear_acceleration sample (m/s^2, no gravity).
     * Returns event when a new collision-like spike is detected.
     */
    fun onLinearAccel(ax: Double, ay: Double, az: Double, nowMs: Long): BumpEvent? {
        val horizMag = hypot(ax, az)
        val mag = hypot(horizMag, 0.15 * ay)
        sampleCount += 1

        if (sampleCount <= 8) {
            // Warm-up example: magnitudes 2 then 4 give a baseline of 2, then 2*0.7 + 4*0.3 = 2.6.
            baselineMps2 = if (sampleCount == 1) mag else (baselineMps2 * 0.7 + mag * 0.3)
            return null
        }

        val spike = mag - baselineMps2
        // Adapt baseline only on non-spike periods.
        if (spike < spikeThresholdMps2 * 0.70) {
            baselineMps2 = baselineMps2 * 0.88 + mag * 0.12
        }

        if (spike >= spikeThresholdMps2 && horizMag >= minHorizontalMps2 && (nowMs - lastBumpMs) >= debounceMs) {
            lastBumpMs = nowMs
            val side = when {
                latestGyroYawRadS > 1.2 -> "right"
                latestGyroYawRadS < -1.2 -> "left"
                else -> "center"
            }
            val ev = BumpEvent(side = side, peakMps2 = mag, timestampMs = nowMs)
            latchedBump = ev
            return ev
        }
        return null
    }

    fun peekActiveBump(nowMs: Long): BumpEvent? {
        val ev = latchedBump ?: return null
        return if (nowMs - ev.timestampMs <= latchDurationMs) ev else null
    }

    fun consumeBump(nowMs: Long): BumpEvent? {
        val ev = peekActiveBump(nowMs)
        // Clears the latch even when the event had already expired.
        latchedBump = null
        return ev
    }
}
