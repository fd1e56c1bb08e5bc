/*
 * Matches a live camera frame against stored photo keyframes to correct drift in the map pose, and
 * separately plays patterned alert tones. tryAutoLoopClosure takes keyframes from slamEngine,
 * filters them by age, file presence and heading, and scores each with computeVisualSimilarity.
 * When the best score is high enough and the drift is moderate, it re-anchors arCoreSlam to that
 * keyframe's pose and returns a JSON summary; null means nothing was changed. playAlertTone shares
 * no state with the loop-closure path.
 */
package jp.dordenex.methings.agent

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioManager
import android.media.ToneGenerator
import java.io.File
import jp.dordenex.methings.device.ArCoreSlamEngine
import jp.dordenex.methings.device.ArSlamSnapshot
import jp.dordenex.methings.device.MiniSlamEngine
import kotlinx.coroutines.delay
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.round
import kotlin.math.sqrt

/**
 * slamEngine is only read, for its keyframe list, while arCoreSlam is only written to, through
 * reanchorMapPose.
 */
class ToolRegistry(
    private val slamEngine: MiniSlamEngine,
    private val arCoreSlam: ArCoreSlamEngine,
) {
    // Plays a repeated alert tone pattern on the alarm stream; failures are swallowed.
    private suspend fun playAlertTone(
        kind: String = "emergency",
        repeat: Int = 2,
        volume: Int = 90,
    ) {
        runCatching {
            // The volume is clamped to 10..100, so a request of 150 plays at 100 and one of 0
            // plays at 10.
            val generator = ToneGenerator(AudioManager.STREAM_ALARM, volume.coerceIn(10, 100))
            try {
                // Any unrecognised kind uses the else pattern, the same one as the default
                // "emergency". In each branch the delay is longer than the tone, so every tone
                // ends before the next one starts.
                when (kind) {
                    "tip_over" -> kotlin.repeat(repeat.coerceIn(1, 6)) {
                        generator.startTone(93, 220)
                        delay(300L)
                    }
                    "beep" -> kotlin.repeat(repeat.coerceIn(1, 6)) {
                        generator.startTone(24, 120)
                        delay(200L)
                    }
                    "found" -> kotlin.repeat(repeat.coerceIn(1, 4)) {
                        generator.startTone(25, 140)
                        delay(220L)
                    }
                    else -> kotlin.repeat(repeat.coerceIn(1, 6)) {
                        generator.startTone(92, 350)
                        delay(420L)
                    }
                }
            } finally {
                // Releasing in finally frees the generator even when a tone call throws partway
                // through the loop.
                generator.release()
            }
        }
    }

    private fun tryAutoLoopClosure(
        liveBmp: Bitmap,
        snap: ArSlamSnapshot,
        minScore: Double = 0.85,
    ): JSONObject? {
        val now = System.currentTimeMillis()
        // Exclude the 3 most recently added keyframes, and keyframes younger than 15 s or without a file.
        val kfs = slamEngine.photoKeyframes
            .dropLast(3)
            .filter { now - it.timestampMs >= 15_000L && File(it.path).exists() }
        // Returns null when there are three or fewer keyframes, or when all of them are filtered
        // out.
        if (kfs.isEmpty()) return null

        var bestKf: MiniSlamEngine.SpatialPhotoKeyframe? = null
        var bestScore = -1.0
        for (kf in kfs) {
            // Skip keyframes whose heading differs by more than 65 degrees.
            if (abs((kf.yawDeg - snap.yawDeg + 540.0) % 360.0 - 180.0) > 65.0) continue
            // Every surviving candidate is decoded from disk, so the cost grows with the number of
            // keyframes.
            val sc = computeVisualSimilarity(liveBmp, kf.path)
            // A strict comparison keeps the earlier keyframe on ties. An undecodable keyframe
            // scores -1 and can never replace the initial -1.0.
            if (sc > bestScore) { bestScore = sc; bestKf = kf }
        }

        val matched = bestKf ?: return null
        if (bestScore < minScore) return null

        // Drift is the planar distance between the matched keyframe's stored position and the
        // current estimate.
        val driftM = hypot(matched.x - snap.x, matched.y - snap.y)
        // With a reliable pose, drift under 0.35 is left alone. An unreliable pose is re-anchored
        // at any drift up to 1.5.
        if (!snap.poseUnreliable && driftM < 0.35) return null
        if (driftM > 1.5) return null

        arCoreSlam.reanchorMapPose(matched.x, matched.y, matched.yawDeg)

        // The score is rounded to 3 decimals and the drift to 2, so 0.87654 becomes 0.877.
        return JSONObject()
            .put("loop_closed", true)
            .put("matched_keyframe_id", matched.id)
            .put("score", round(bestScore * 1000.0) / 1000.0)
            .put("drift_corrected_m", round(driftM * 100.0) / 100.0)
            .put("x", matched.x)
            .put("y", matched.y)
            .put("yaw_deg", matched.yawDeg)
    }

    /**
     * Combined similarity of color-histogram similarity and luminance NCC.
     * Score is in [0, 1], or -1 if the keyframe image can't be decoded;
     * tryAutoLoopClosure takes the candidate with the highest score.
     */
    private fun computeVisualSimilarity(liveBmp: Bitmap, kfPath: String): Double {
        val kfBmp = runCatching { BitmapFactory.decodeFile(kfPath) }.getOrNull() ?: return -1.0
        // Both images are reduced to the same 32x24 grid (768 pixels), so pixel i in one lines up
        // with pixel i in the other.
        val w = 32; val h = 24
        val liveScaled = Bitmap.createScaledBitmap(liveBmp, w, h, true)
        val kfScaled = Bitmap.createScaledBitmap(kfBmp, w, h, true)
        try {
            val n = w * h
            val pxA = IntArray(n); val pxB = IntArray(n)
            liveScaled.getPixels(pxA, 0, w, 0, 0, w, h)
            kfScaled.getPixels(pxB, 0, w, 0, 0, w, h)

            // RGB 4-bit-bin histograms (16 bins x 3 channels = 48 bins).
            val histA = DoubleArray(48); val histB = DoubleArray(48)
            // Luminance for NCC.
            val lumA = DoubleArray(n); val lumB = DoubleArray(n)
            var meanA = 0.0; var meanB = 0.0

            for (i in 0 until n) {
                val ca = pxA[i]; val ra = Color.red(ca); val ga = Color.green(ca); val ba = Color.blue(ca)
                // Shifting right by 4 maps 0..255 to 0..15. Red 200 falls in bin 12, and green and
                // blue use offsets 16 and 32.
                histA[ra ushr 4] += 1; histA[16 + (ga ushr 4)] += 1; histA[32 + (ba ushr 4)] += 1
                val la = 0.299 * ra + 0.587 * ga + 0.114 * ba; lumA[i] = la; meanA += la

                val cb = pxB[i]; val rb = Color.red(cb); val gb = Color.green(cb); val bb = Color.blue(cb)
                histB[rb ushr 4] += 1; histB[16 + (gb ushr 4)] += 1; histB[32 + (bb ushr 4)] += 1
                val lb = 0.299 * rb + 0.587 * gb + 0.114 * bb; lumB[i] = lb; meanB += lb
            }
            meanA /= n; meanB /= n

            // Cosine similarity for histograms.
            var dotH = 0.0; var normHA = 0.0; var normHB = 0.0
            for (i in 0 until 48) { dotH += histA[i] * histB[i]; normHA += histA[i] * histA[i]; normHB += histB[i] * histB[i] }
            val histSim = if (normHA > 1e-6 && normHB > 1e-6) dotH / (sqrt(normHA) * sqrt(normHB)) else 0.0

            // Normalized cross-correlation of luminance.
            var cov = 0.0; var varA = 0.0; var varB = 0.0
            for (i in 0 until n) { val da = lumA[i]-meanA; val db = lumB[i]-meanB; cov += da*db; varA += da*da; varB += db*db }
            // An image with no luminance variance gets ncc 0, which becomes a neutral 0.5 after
            // rescaling.
            val ncc = if (varA > 1e-6 && varB > 1e-6) cov / (sqrt(varA) * sqrt(varB)) else 0.0
            // This maps -1..1 onto 0..1, so an ncc of 0.6 becomes 0.8.
            val ncc01 = ((ncc + 1.0) * 0.5).coerceIn(0.0, 1.0)

            // Final score: weighted combination of histogram similarity and NCC.
            return (0.5 * histSim + 0.5 * ncc01).coerceIn(0.0, 1.0)
        } finally {
            // createScaledBitmap can return its source unchanged when the size already matches, so
            // the identity check keeps the caller's liveBmp from being recycled.
            if (liveScaled !== liveBmp && !liveScaled.isRecycled) liveScaled.recycle()
            if (kfScaled !== kfBmp && !kfScaled.isRecycled) kfScaled.recycle()
            // kfBmp is decoded and owned here, so it is always recycled. liveBmp itself is never
            // recycled here.
            if (!kfBmp.isRecycled) kfBmp.recycle()
        }
    }
}
