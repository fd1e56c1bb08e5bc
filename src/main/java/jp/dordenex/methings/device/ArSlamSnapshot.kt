/*
 * Holds one immutable reading of SLAM state, including pose, tipping and localization flags,
 * obstacle clearance, motion and bump. toJson turns it into a snake_case JSON payload. Values are
 * rounded to fixed decimal places, and optional fields that are null are omitted. A
 * caller-supplied bump event can take the place of the stored bump fields.
 */
package jp.dordenex.methings.device

import org.json.JSONObject

/**
 * Snapshot of current SLAM state.
 */
data class ArSlamSnapshot(
    val running: Boolean = false,
    val trackingState: String = "STOPPED",
    val depthSupported: Boolean = false,
    val depthSource: String = "none",
    val x: Double = 0.0,
    val y: Double = 0.0,
    val z: Double = 0.0,
    val yawDeg: Double = 0.0,
    val pitchDeg: Double = 0.0,
    val rollDeg: Double = 0.0,
    // Raw tipped_over vs was_tipped
    val tippedOver: Boolean = false,
    val wasTipped: Boolean = false,
    val recoveredUpright: Boolean = false,
    val localizationLost: Boolean = false,
    val lostReason: String? = null,
    val lostX: Double? = null,
    val lostY: Double? = null,
    val lostYawDeg: Double? = null,
    val poseJumped: Boolean = false,
    val poseUnreliable: Boolean = false,
    val zDriftM: Double = 0.0,
    val leftMinM: Double? = null,
    val centerMinM: Double? = null,
    val rightMinM: Double? = null,
    val pointCount: Int = 0,
    val speedMps: Double = 0.0,
    val fwdSpeedMps: Double = 0.0,
    val bumpDetected: Boolean = false,
    val bumpSide: String? = null,
    val bumpAccelMps2: Double? = null,
    val frameCount: Long = 0,
    val egoMaskedCells: Int = 0,
    val error: String? = null,
) {
    /**
     * Convert to a JSON payload.
     *
     * @param movedSinceLastM distance moved since the last call, or null.
     * @param bumpOverride if non-null, overrides the live bump fields.
     */
    fun toJson(
        movedSinceLastM: Double? = null,
        bumpOverride: BumpDetector.BumpEvent? = null
    ): JSONObject {
        // A fresh JSONObject is built on every call, so the snapshot is never mutated, and equal
        // snapshots with equal arguments give equal output.
        val j = JSONObject()
        j.put("running", running)
        j.put("tracking_state", trackingState)
        j.put("depth_supported", depthSupported)
        j.put("depth_source", depthSource)

        // Tipped fields
        j.put("tipped_over", tippedOver)
        j.put("was_tipped", wasTipped)
        j.put("recovered_upright", recoveredUpright)
        j.put("localization_lost", localizationLost)
        if (lostReason != null) j.put("lost_reason", lostReason)
        // lost_pose is written only when both lostX and lostY are set; if lostYawDeg is missing,
        // yaw_deg is written as 0.0 and the pose is still emitted.
        if (lostX != null && lostY != null) {
            j.put("lost_pose", JSONObject().apply {
                put("x", round2(lostX))
                put("y", round2(lostY))
                put("yaw_deg", round1(lostYawDeg ?: 0.0))
            })
        }
        j.put("pose_jumped", poseJumped)
        j.put("pose_unreliable", poseUnreliable)
        j.put("z_drift_m", round2(zDriftM))

        // Clearance
        val clearanceValid = leftMinM != null || centerMinM != null || rightMinM != null
        j.put("clearance_valid", clearanceValid)
        j.put("point_count", pointCount)
        j.put("speed_mps", round2(speedMps))
        j.put("fwd_speed_mps", round2(fwdSpeedMps))

        // Bump (use override if provided)
        val effectiveBumpDetected = bumpOverride != null || bumpDetected
        val effectiveBumpSide = bumpOverride?.side ?: bumpSide
        val effectiveBumpAccel = if (bumpOverride != null) bumpOverride.peakMps2 else bumpAccelMps2
        j.put("bump_detected", effectiveBumpDetected)
        if (effectiveBumpSide != null) j.put("bump_side", effectiveBumpSide)
        if (effectiveBumpAccel != null) j.put("bump_accel_mps2", round2(effectiveBumpAccel))

        // Frame / ego
        j.put("frame_count", frameCount)
        j.put("ego_masked_cells", egoMaskedCells)

        // Pose (meters / degrees)
        j.put("pose", JSONObject().apply {
            put("x", round3(x))
            put("y", round3(y))
            put("z", round3(z))
            put("yaw_deg", round1(yawDeg))
            put("pitch_deg", round1(pitchDeg))
            put("roll_deg", round1(rollDeg))
        })

        // Clearance in meters
        val clearance = JSONObject()
        // The clearance object is always present, though it may be empty; sides with no reading
        // are left out rather than written as null.
        if (leftMinM != null) clearance.put("left_m", round2(leftMinM))
        if (centerMinM != null) clearance.put("center_m", round2(centerMinM))
        if (rightMinM != null) clearance.put("right_m", round2(rightMinM))
        j.put("clearance", clearance)

        // This key appears only when the caller passes a distance, so payloads built without one
        // simply lack it.
        if (movedSinceLastM != null) {
            j.put("moved_since_last_m", round3(movedSinceLastM))
        }
        if (error != null) j.put("error", error)

        return j
    }

    /**
     * kotlin.math.round sends ties to the even integer. For example, round2(0.125) scales to 12.5,
     * rounds to 12 and returns 0.12, not 0.13.
     */
    private fun round2(v: Double): Double = kotlin.math.round(v * 100.0) / 100.0
    private fun round3(v: Double): Double = kotlin.math.round(v * 1000.0) / 1000.0
    private fun round1(v: Double): Double = kotlin.math.round(v * 10.0) / 10.0
}
