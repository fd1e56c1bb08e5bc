/*
 * Learns which cells of a depth grid stay near and steady while the camera moves, and answers
 * whether an image point falls in such a cell. Each motion frame's depths go to updateOnMotion,
 * which stops learning after maxLearningFrames. isMasked then maps pixels onto the grid, and reset
 * restarts learning.
 */
package jp.dordenex.methings.device

import kotlin.math.abs

/**
 * Temporal-only ego/static-body masking.
 *
 * Learns cells that stay close and depth-stable across motion frames,
 * then freezes the mask after a fixed number of learning frames.
 *
 * Grid-based (low cost): default 32x24 cells.
 */
class EgoMaskTracker(
    val gridW: Int = 32,
    val gridH: Int = 24,
    private val maxLearningFrames: Int = 12
) {
    private val size = gridW * gridH
    /**
     * Caps the mask at 20% of cells, and at least one; 32x24 gives 768 cells and a cap of 153.
     */
    private val maxMaskedCells: Int = (size * 0.20).toInt().coerceAtLeast(1)

    private val prevDepthM = FloatArray(size) { Float.NaN }
    private val staticHits = IntArray(size) { 0 }
    private val masked = BooleanArray(size) { false }

    var motionFrames: Int = 0
        private set
    var maskedCount: Int = 0
        private set
    var frozen: Boolean = false
        private set

    fun reset() {
        java.util.Arrays.fill(prevDepthM, Float.NaN)
        java.util.Arrays.fill(staticHits, 0)
        java.util.Arrays.fill(masked, false)
        motionFrames = 0
        maskedCount = 0
        frozen = false
    }

    fun updateOnMotion(depthsM: FloatArray) {
        if (frozen) return
        // Arrays of any other length are ignored without counting a frame.
        if (depthsM.size != size) return

        motionFrames++

        var count = 0
        for (i in 0 until size) {
            val d = depthsM[i]
            val prev = prevDepthM[i]

            var isMasked = false
            // Only depths within the valid range update the per-cell history.
            if (!d.isNaN() && d >= 0.08f && d <= 5.0f) {
                if (!prev.isNaN()) {
                    val delta = abs(d - prev)
                    val isClose = d <= 0.35f
                    val isStable = delta <= 0.025f
                    // Close, steady cells gain a hit, capped at 10; far or jumping cells lose one,
                    // floored at 0; readings in between leave the count unchanged.
                    if (isClose && isStable) {
                        staticHits[i] = (staticHits[i] + 1).coerceAtMost(10)
                    } else if (d >= 0.45f || delta >= 0.06f) {
                        staticHits[i] = (staticHits[i] - 1).coerceAtLeast(0)
                    }
                }
                prevDepthM[i] = d
            }

            // Masking needs at least five motion frames and four hits, and cells past the cap stay
            // unmasked in index order.
            if (motionFrames >= 5 && staticHits[i] >= 4 && count < maxMaskedCells) {
                isMasked = true
            }
            masked[i] = isMasked
            if (isMasked) count++
        }
        maskedCount = count

        if (motionFrames >= maxLearningFrames) {
            frozen = true
        }
    }

    fun isMasked(sx: Int, sy: Int, imgW: Int, imgH: Int): Boolean {
        if (maskedCount == 0 || imgW <= 0 || imgH <= 0) return false
        // Scales pixels to grid cells: for example, x 640 in a 1280-wide image lands in column 16
        // of 32.
        val gx = (sx * gridW / imgW).coerceIn(0, gridW - 1)
        val gy = (sy * gridH / imgH).coerceIn(0, gridH - 1)
        return masked[gy * gridW + gx]
    }
}
