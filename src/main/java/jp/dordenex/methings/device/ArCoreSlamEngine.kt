/*
 * Runs a headless ARCore session on its own thread (an off-screen EGL context supplies the camera
 * texture) and turns each frame into map terms: the camera pose becomes the map pose (x, y,
 * yaw_deg) through an anchor that re-anchoring moves, and the depth image (or, without depth, the
 * point cloud) becomes range beams and left/center/right clearance. Both feed MiniSlamEngine a few
 * times a second. The IMU feeds BumpDetector, motion frames teach EgoMaskTracker the robot's own
 * body, and a tilt or a tracking loss latches the lost flags and rolls the map back. The result of
 * every frame is published as an ArSlamSnapshot in liveState.
 */
package jp.dordenex.methings.device

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.Image
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES11Ext
import android.opengl.GLES20
import com.google.ar.core.CameraIntrinsics
import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.NotYetAvailableException
import java.io.ByteArrayOutputStream
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Owns one session thread at a time; liveState is written by that thread and by start, stop and
 * fail, and the constructor ties slamEngine's pose jumps to this engine's anchor.
 */
class ArCoreSlamEngine(private val context: Context, private val slamEngine: MiniSlamEngine) {
    /**
     * Holds the latest frame's result, or the error and STOPPED state after a failure.
     */
    private val _liveState = MutableStateFlow(ArSlamSnapshot())
    val liveState: StateFlow<ArSlamSnapshot> = _liveState.asStateFlow()

    // ar_slam_config settings, with the defaults its description gives.
    @Volatile private var depthTopFrac = 0.12
    /**
     * depthTopFrac and depthBottomFrac bound the band of sensor columns (portrait rows, top first)
     * scanned in depthBeams; with a 160-pixel-wide depth image the defaults give columns 19 to 88.
     */
    @Volatile private var depthBottomFrac = 0.56
    /**
     * Readings in the first half of the band (x < xm) closer than depthUpperMinM are dropped.
     */
    @Volatile private var depthUpperMinM = 0.24
    /**
     * Readings in the second half of the band closer than depthMidMinM are dropped.
     */
    @Volatile private var depthMidMinM = 0.32
    /**
     * Distance passed with the obstacle observation made on tipping; 0 skips that observation.
     */
    @Volatile private var tipObstacleDistM = 0.24
    /**
     * Window handed to slamEngine.rollback when the pose is marked lost.
     */
    @Volatile private var lostRollbackMs = 2000L
    /**
     * Tilt from the first tracked frame's gravity direction above which a frame counts as tipped.
     */
    @Volatile private var tipAngleDeg = 45.0
    /**
     * Consecutive tipped (or upright) frames needed before the tipped state flips.
     */
    @Volatile private var tipDebounceFrames = 3

    /** Minimum visual match score for slam_relocalize's visual mode when fewer than 4 keyframes exist. */
    @Volatile
    var relocalizeLowKfMinScore = 0.84
        private set

    /**
     * Set by start, cleared by stop, start failure or the session thread's exit; the frame loop
     * checks it on each pass.
     */
    private val running = AtomicBoolean(false)
    @Volatile private var loopThread: Thread? = null
    /**
     * Set by captureLiveBitmap and taken by the next frame on the session thread; a second request
     * replaces an unserved first one.
     */
    @Volatile private var pendingCapture: CompletableDeferred<Result<Bitmap>>? = null

    /** Raw pose: ARCore world x, -z (so that looking along -Z is yaw 0) and heading. */
    private data class Raw(val x: Double, val y: Double, val yawDeg: Double)
    /**
     * Map pose = rotate(raw, dyawDeg) + (dx, dy), and map yaw = raw yaw + dyawDeg.
     */
    private data class Anchor(val dx: Double, val dy: Double, val dyawDeg: Double)

    /**
     * Null until the first tracked frame of a session.
     */
    @Volatile private var lastRaw: Raw? = null
    @Volatile private var anchor = Anchor(0.0, 0.0, 0.0)
    /**
     * An anchor request that came before any tracked frame, applied on the first one.
     */
    @Volatile private var pendingAnchor: Triple<Double, Double, Double>? = null

    // Lost flags: set by the frame loop, cleared when the map pose is re-anchored.
    @Volatile private var localizationLost = false
    @Volatile private var lostReason: String? = null
    @Volatile private var lostPose: Triple<Double, Double, Double>? = null
    @Volatile private var wasTipped = false
    @Volatile private var recoveredUpright = false
    /**
     * Until this time the pose counts as unreliable and is not fed to slamEngine.
     */
    @Volatile private var unreliableUntilMs = 0L

    /**
     * Touched by sensor callbacks and by the frame loop, so every use is under synchronized(bump).
     */
    private val bump = BumpDetector()
    /**
     * Used only on the session thread.
     */
    private val ego = EgoMaskTracker()

    /**
     * Bearing and range pairs for the bins that had a reading, the nearest range per sector, and
     * the count of points that passed the filters.
     */
    private class Beams(val beams: List<Pair<Double, Double>>, val left: Double?, val center: Double?, val right: Double?, val points: Int)

    init {
        // A pose jump reported by slamEngine re-anchors so the current camera pose reads as the
        // new map pose.
        slamEngine.poseJumpListener = { x, y, yaw -> anchorTo(x, y, yaw) }
    }

    fun isRunning(): Boolean = running.get()

    fun getCurrentPose(): ArSlamSnapshot = _liveState.value

    /**
     * Starts the session and returns once the first setup step has passed or failed. Where ARCore
     * cannot run (no camera permission, not installed, no native library) the failure comes back as
     * the result and in liveState's error.
     */
    suspend fun start(resetMap: Boolean = true): Result<Unit> {
        if (running.get()) return Result.success(Unit)
        // If a previous session thread is still ending, waits up to 3 s for it on the IO
        // dispatcher before starting another.
        loopThread?.let { old -> withContext(Dispatchers.IO) { old.join(3_000L) } }
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return fail("CAMERA permission not granted")
        }
        // Completed by runSession once setup succeeds or fails.
        val startSignal = CompletableDeferred<Result<Unit>>()
        running.set(true)
        val t = Thread({ runSession(resetMap, startSignal) }, "arcore-slam")
        loopThread = t
        t.start()
        // A start that takes over 10 s counts as failed, and the stop below clears running so a
        // session that comes up late leaves its loop at once.
        val r = withTimeoutOrNull(10_000L) { awaitInitResult(startSignal) }
            ?: Result.failure(IllegalStateException("ARCore start timed out"))
        if (r.isFailure) {
            // fail then overwrites liveState with the error after stop's STOPPED state.
            stop()
            return fail(r.exceptionOrNull()?.message ?: "ARCore start failed")
        }
        return r
    }

    fun stop() {
        running.set(false)
        val t = loopThread
        // Skips the join when stop runs on the session thread itself, which would otherwise wait 2
        // s on itself.
        if (t != null && t !== Thread.currentThread()) t.join(2_000L)
        // Set at once, even while the thread is still finishing; runSession's finally sets it
        // again.
        _liveState.value = _liveState.value.copy(running = false, trackingState = "STOPPED")
    }

    /** The next camera frame as an upright bitmap, while the session runs. */
    suspend fun captureLiveBitmap(): Result<Bitmap> {
        if (!running.get()) return Result.failure(IllegalStateException("ARCore is not running"))
        // The next frame completes d; if none does within 1.5 s the call fails with a timeout.
        val d = CompletableDeferred<Result<Bitmap>>()
        pendingCapture = d
        return withTimeoutOrNull(1_500L) { captureLiveBitmapAwait(d) }
            ?: Result.failure(IllegalStateException("ARCore frame capture timed out"))
    }

    /** Makes the current camera pose read as (x, y, yaw_deg) on the map, and clears the lost flags. */
    fun reanchorMapPose(x: Double, y: Double, yawDeg: Double) {
        slamEngine.setPose(x, y, yawDeg)
    }

    /** Applies the ar_slam_config keys present in args, clamped to their ranges, and returns every setting. */
    fun configure(args: JSONObject): JSONObject {
        // Absent, null or non-numeric keys give null and leave the setting unchanged; a value out
        // of range is clamped, so tip_angle_deg 90 becomes 80.
        fun num(k: String): Double? = if (args.has(k) && !args.isNull(k)) args.optDouble(k).takeIf { !it.isNaN() } else null
        num("depth_top_frac")?.let { depthTopFrac = it.coerceIn(0.02, 0.45) }
        num("depth_bottom_frac")?.let { depthBottomFrac = it.coerceIn(0.25, 0.88) }
        num("depth_upper_min_m")?.let { depthUpperMinM = it.coerceIn(0.0, 2.0) }
        num("depth_mid_min_m")?.let { depthMidMinM = it.coerceIn(0.0, 2.0) }
        num("tip_obstacle_dist_m")?.let { tipObstacleDistM = it.coerceIn(0.0, 1.0) }
        // Fractions are cut before clamping, so 2500.7 becomes 2500.
        num("lost_rollback_ms")?.let { lostRollbackMs = it.toLong().coerceIn(0L, 4000L) }
        num("tip_angle_deg")?.let { tipAngleDeg = it.coerceIn(20.0, 80.0) }
        num("tip_debounce_frames")?.let { tipDebounceFrames = it.toInt().coerceIn(1, 10) }
        num("relocalize_low_kf_min_score")?.let { relocalizeLowKfMinScore = it.coerceIn(0.5, 0.98) }
        return JSONObject()
            .put("depth_top_frac", depthTopFrac)
            .put("depth_bottom_frac", depthBottomFrac)
            .put("depth_upper_min_m", depthUpperMinM)
            .put("depth_mid_min_m", depthMidMinM)
            .put("tip_obstacle_dist_m", tipObstacleDistM)
            .put("lost_rollback_ms", lostRollbackMs)
            .put("tip_angle_deg", tipAngleDeg)
            .put("tip_debounce_frames", tipDebounceFrames)
            .put("relocalize_low_kf_min_score", relocalizeLowKfMinScore)
    }

    private fun fail(msg: String): Result<Unit> {
        // Replaces the whole snapshot, dropping any pose values from earlier frames.
        _liveState.value = ArSlamSnapshot(running = false, trackingState = "STOPPED", error = msg)
        return Result.failure(IllegalStateException(msg))
    }

    /** Sets the anchor so the latest raw pose maps to (x, y, yaw); before the first tracked frame it waits. */
    private fun anchorTo(x: Double, y: Double, yawDeg: Double) {
        // Solves rotate(raw, d) + (dx, dy) = (x, y): for raw (1, 0) yaw 0 and a target of (0, 0)
        // yaw 90, d = 90, rotate gives (0, -1) and the anchor becomes (0, 1).
        val raw = lastRaw
        if (raw == null) {
            pendingAnchor = Triple(x, y, yawDeg)
        } else {
            val d = yawDeg - raw.yawDeg
            val (qx, qy) = rotate(raw.x, raw.y, d)
            anchor = Anchor(x - qx, y - qy, d)
        }
        // Every anchor, pending or applied, clears all lost and tip flags.
        localizationLost = false
        lostReason = null
        lostPose = null
        wasTipped = false
        recoveredUpright = false
        unreliableUntilMs = 0L
    }

    /**
     * Registered only for linear acceleration and the gyroscope, so every other event here is a
     * gyroscope reading.
     */
    private val sensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            synchronized(bump) {
                if (event.sensor.type == Sensor.TYPE_LINEAR_ACCELERATION) {
                    bump.onLinearAccel(event.values[0].toDouble(), event.values[1].toDouble(), event.values[2].toDouble(), System.currentTimeMillis())
                } else {
                    // The phone stands upright, so yaw is about its y axis; Android counts that
                    // counterclockwise, and the detector wants a right turn positive.
                    bump.onGyroYaw(-event.values[1].toDouble())
                }
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    /**
     * Setup runs in order on this thread: session and config, the EGL context and camera texture
     * before resume, sensors, resets, the start signal, then the frame loop on the same thread,
     * where the GL context stays current.
     */
    private fun runSession(resetMap: Boolean, startSignal: CompletableDeferred<Result<Unit>>) {
        var session: Session? = null
        var egl: Triple<android.opengl.EGLDisplay, android.opengl.EGLSurface, android.opengl.EGLContext>? = null
        val sensors = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        try {
            // A construction failure is reported with the exception's class name and message, for
            // example "ARCore unavailable: SomeException: details".
            val s = try {
                Session(context)
            } catch (t: Throwable) {
                throw IllegalStateException("ARCore unavailable: ${t.javaClass.simpleName}${t.message?.let { ": $it" } ?: ""}", t)
            }
            session = s
            // With depth, beams come from the depth image; without it, from the point cloud.
            val depth = s.isDepthModeSupported(Config.DepthMode.AUTOMATIC)
            val cfg = Config(s)
            // With LATEST_CAMERA_IMAGE, update returns the newest frame without waiting for a new
            // camera image, so the loop sets its own pace.
            cfg.setUpdateMode(Config.UpdateMode.LATEST_CAMERA_IMAGE)
            cfg.setFocusMode(Config.FocusMode.AUTO)
            cfg.setPlaneFindingMode(Config.PlaneFindingMode.DISABLED)
            cfg.setLightEstimationMode(Config.LightEstimationMode.DISABLED)
            cfg.setDepthMode(if (depth) Config.DepthMode.AUTOMATIC else Config.DepthMode.DISABLED)
            s.configure(cfg)
            egl = makeEglTexture { s.setCameraTextureName(it) }
            s.resume()
            sensors?.let { sm ->
                sm.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)?.let { sm.registerListener(sensorListener, it, SensorManager.SENSOR_DELAY_GAME) }
                sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE)?.let { sm.registerListener(sensorListener, it, SensorManager.SENSOR_DELAY_GAME) }
            }
            synchronized(bump) { bump.reset() }
            ego.reset()
            lastRaw = null
            // Keeping the map anchors its current robot pose to the first tracked frame; lastRaw
            // is null here, so the anchor waits as pendingAnchor.
            if (resetMap) slamEngine.reset() else slamEngine.liveMap.value.let { anchorTo(it.robotX, it.robotY, it.robotYawDeg) }
            _liveState.value = ArSlamSnapshot(running = true, trackingState = "PAUSED", depthSupported = depth, depthSource = if (depth) "depth" else "pointcloud")
            // From here start's wait ends; later errors cannot fail start.
            startSignal.complete(Result.success(Unit))
            FrameLoop(depth).run(s)
        } catch (t: Throwable) {
            val msg = t.message ?: t.javaClass.simpleName
            // complete returns false once the start signal has already been completed, so errors
            // after a successful start go to liveState instead.
            if (!startSignal.complete(Result.failure(IllegalStateException(msg)))) {
                _liveState.value = _liveState.value.copy(error = msg)
            }
        } finally {
            // Each cleanup step runs in its own runCatching, so one failing step does not skip the
            // rest.
            runCatching { sensors?.unregisterListener(sensorListener) }
            runCatching { session?.pause() }
            runCatching { session?.close() }
            egl?.let { (d, surf, ctx) ->
                runCatching {
                    EGL14.eglMakeCurrent(d, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                    EGL14.eglDestroySurface(d, surf)
                    EGL14.eglDestroyContext(d, ctx)
                    EGL14.eglTerminate(d)
                }
            }
            // Fails a waiting capture at once instead of leaving it to its timeout.
            pendingCapture?.complete(Result.failure(IllegalStateException("ARCore stopped")))
            pendingCapture = null
            // Cleared here as well, so isRunning turns false even when the loop ended by an
            // exception.
            running.set(false)
            _liveState.value = _liveState.value.copy(running = false, trackingState = "STOPPED")
        }
    }

    /** A 1x1 pbuffer GL context on this thread and an external texture for the camera. */
    private fun makeEglTexture(use: (Int) -> Unit): Triple<android.opengl.EGLDisplay, android.opengl.EGLSurface, android.opengl.EGLContext> {
        // A 1x1 pbuffer gives a current GL context without any on-screen surface.
        val d = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val ver = IntArray(2)
        check(EGL14.eglInitialize(d, ver, 0, ver, 1)) { "EGL init failed" }
        val attrs = intArrayOf(
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_NONE,
        )
        val configs = arrayOfNulls<EGLConfig>(1)
        val n = IntArray(1)
        check(EGL14.eglChooseConfig(d, attrs, 0, configs, 0, 1, n, 0) && n[0] > 0) { "no EGL config" }
        // An OpenGL ES 2 context, matching the ES2 renderable type requested above.
        val ctx = EGL14.eglCreateContext(d, configs[0], EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
        val surf = EGL14.eglCreatePbufferSurface(d, configs[0], intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
        check(EGL14.eglMakeCurrent(d, surf, surf, ctx)) { "EGL make current failed" }
        val tex = IntArray(1)
        GLES20.glGenTextures(1, tex, 0)
        // The camera texture must be bound to the external OES target.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0])
        use(tex[0])
        return Triple(d, surf, ctx)
    }

    /** The per-frame state, touched only by the session thread. */
    private inner class FrameLoop(private val depthSupported: Boolean) {
        /**
         * Counts every frame, tracked or not; beams are computed on every fourth.
         */
        private var frameCount = 0L
        /**
         * Gravity in the camera frame at the first tracked frame, the reference for tilt; z0 is
         * the height at that frame.
         */
        private var g0: FloatArray? = null
        private var z0 = 0.0
        private var tipStreak = 0
        private var uprightStreak = 0
        private var tippedOver = false
        private var lostFrames = 0
        private var everTracked = false
        /**
         * Raw x, y and time of the previous tracked frame.
         */
        private var prev: Triple<Double, Double, Long>? = null
        private var speed = 0.0
        private var fwdSpeed = 0.0
        private var jumpedUntilMs = 0L
        private var scan = Beams(emptyList(), null, null, null, 0)

        /**
         * Paces the loop at about 20 frames a second: a frame that took 12 ms is followed by a 38
         * ms sleep. An exception from update ends the loop and reaches runSession's catch.
         */
        fun run(s: Session) {
            while (running.get()) {
                val t0 = System.currentTimeMillis()
                val frame = s.update()
                onFrame(frame)
                val wait = 50L - (System.currentTimeMillis() - t0)
                if (wait > 0) Thread.sleep(wait)
            }
        }

        private fun onFrame(frame: Frame) {
            frameCount++
            val now = System.currentTimeMillis()
            // Served before the tracking check, so captures work while tracking is lost.
            pendingCapture?.let { d ->
                pendingCapture = null
                // The camera image is closed after conversion; an image not yet available
                // completes the capture with a failure.
                d.complete(runCatching { frame.acquireCameraImage().use { yuvToBitmap(it) } })
            }
            val cam = frame.camera
            val base = _liveState.value
            // An untracked frame updates only the tracking state and frame count; the pose fields
            // keep their last values.
            if (cam.trackingState != TrackingState.TRACKING) {
                lostFrames++
                // Half a second without tracking loses the map pose.
                if (everTracked && lostFrames >= 10 && !localizationLost) markLost("tracking_" + cam.trackingFailureReason.name.lowercase())
                _liveState.value = base.copy(running = true, trackingState = cam.trackingState.name, frameCount = frameCount).withFlags(now)
                return
            }
            lostFrames = 0
            everTracked = true
            val pose = cam.pose
            val zAxis = pose.zAxis
            // The camera looks along its -Z axis, so this is the forward vector in world terms.
            val fx = -zAxis[0].toDouble(); val fy = -zAxis[1].toDouble(); val fz = -zAxis[2].toDouble()
            // Looking along -Z gives atan2(0, 1) = 0; looking along +X gives 90, so yaw grows
            // turning right.
            val raw = Raw(pose.tx().toDouble(), -pose.tz().toDouble(), Math.toDegrees(atan2(fx, -fz)))
            lastRaw = raw
            // A pending anchor is applied before this frame's map pose is computed.
            pendingAnchor?.let { (x, y, yaw) -> pendingAnchor = null; anchorTo(x, y, yaw) }
            val a = anchor
            val (rx, ry) = rotate(raw.x, raw.y, a.dyawDeg)
            val mx = rx + a.dx
            val my = ry + a.dy
            val myaw = norm(raw.yawDeg + a.dyawDeg)
            // Pitch comes from the forward vector's vertical part, roll from the vertical parts of
            // the camera's x and y axes.
            val pitch = Math.toDegrees(asin(fy.coerceIn(-1.0, 1.0)))
            val roll = Math.toDegrees(atan2(pose.xAxis[1].toDouble(), pose.yAxis[1].toDouble()))

            // Tilt: the angle gravity has turned through in the camera's frame since the first frame.
            val g = pose.inverse().rotateVector(floatArrayOf(0f, -1f, 0f))
            // Tilt is measured against the first tracked frame of the session, not against true
            // vertical.
            val first = g0 ?: g.also { g0 = it; z0 = pose.ty().toDouble() }
            // Clamping the dot product keeps acos from giving NaN when rounding pushes it past ±1.
            val tilt = Math.toDegrees(acos((g[0] * first[0] + g[1] * first[1] + g[2] * first[2]).toDouble().coerceIn(-1.0, 1.0)))
            // Each frame grows one streak and zeroes the other.
            if (tilt > tipAngleDeg) { tipStreak++; uprightStreak = 0 } else { uprightStreak++; tipStreak = 0 }
            // Latches once per tip: marks lost, rolls back, and hands the rolled-back heading,
            // "obstacle" and tipObstacleDistM to slamEngine.markObservation.
            if (!tippedOver && tipStreak >= tipDebounceFrames) {
                tippedOver = true
                markLost("tipped_over")
                wasTipped = true
                if (tipObstacleDistM > 0.0) lostPose?.let { slamEngine.markObservation(it.third, "obstacle", tipObstacleDistM) }
            } else if (tippedOver && uprightStreak >= tipDebounceFrames) {
                tippedOver = false
                recoveredUpright = true
            }

            // Speed from successive raw positions (a re-anchor moves the map pose, not these); a
            // jump of over 0.3 m in one frame marks the pose unreliable.
            val p = prev
            prev = Triple(raw.x, raw.y, now)
            // The time check keeps dt above zero when two frames share a millisecond.
            if (p != null && now > p.third) {
                val dt = (now - p.third) / 1000.0
                val step = hypot(raw.x - p.first, raw.y - p.second)
                // Over 0.3 m in one 50 ms frame would be about 6 m/s, so it is treated as a jump:
                // 1 s of poseJumped and 2 s of unreliable pose.
                if (step > 0.3) {
                    jumpedUntilMs = now + 1_000L
                    unreliableUntilMs = now + 2_000L
                } else {
                    val h = Math.toRadians(raw.yawDeg)
                    // Smoothing with weight 0.3: from 0, a 0.01 m step over 0.05 s (0.2 m/s) gives
                    // 0.06 m/s.
                    speed = 0.7 * speed + 0.3 * step / dt
                    // Projects the step onto the heading (sin h, cos h), so reversing gives a
                    // negative speed.
                    fwdSpeed = 0.7 * fwdSpeed + 0.3 * ((raw.x - p.first) * sin(h) + (raw.y - p.second) * cos(h)) / dt
                }
            }

            // Every fourth frame, about 5 times a second.
            if (frameCount % 4 == 0L) {
                scan = if (depthSupported) {
                    try {
                        frame.acquireDepthImage16Bits().use { depthBeams(it, cam.imageIntrinsics) }
                    } catch (_: NotYetAvailableException) {
                        scan
                    }
                } else {
                    frame.acquirePointCloud().use { pc -> cloudBeams(pc.points, raw, pose.ty().toDouble()) }
                }
                // Poses are fed only while localization is trusted and upright; the scan is still
                // passed with updateMap false otherwise.
                val feed = !localizationLost && !tippedOver && now >= unreliableUntilMs
                if (feed) slamEngine.updatePose(mx, my, myaw)
                slamEngine.integrateScan(scan.beams, updateMap = feed)
            }
            // Read under the same lock the sensor callbacks use.
            val active = synchronized(bump) { bump.peekActiveBump(now) }
            _liveState.value = ArSlamSnapshot(
                running = true,
                trackingState = cam.trackingState.name,
                depthSupported = depthSupported,
                depthSource = if (depthSupported) "depth" else "pointcloud",
                x = mx,
                y = my,
                z = pose.ty().toDouble(),
                yawDeg = myaw,
                pitchDeg = pitch,
                rollDeg = roll,
                tippedOver = tippedOver,
                poseJumped = now < jumpedUntilMs,
                zDriftM = pose.ty().toDouble() - z0,
                leftMinM = scan.left,
                centerMinM = scan.center,
                rightMinM = scan.right,
                pointCount = scan.points,
                speedMps = speed,
                fwdSpeedMps = fwdSpeed,
                bumpDetected = active != null,
                bumpSide = active?.side,
                bumpAccelMps2 = active?.peakMps2,
                frameCount = frameCount,
                egoMaskedCells = ego.maskedCount,
            ).withFlags(now)
        }

        /**
         * Copies the latched flags shared with anchorTo onto a snapshot.
         */
        private fun ArSlamSnapshot.withFlags(now: Long) = copy(
            wasTipped = wasTipped,
            recoveredUpright = recoveredUpright,
            localizationLost = localizationLost,
            lostReason = lostReason,
            lostX = lostPose?.first,
            lostY = lostPose?.second,
            lostYawDeg = lostPose?.third,
            poseUnreliable = localizationLost || now < unreliableUntilMs,
        )

        /** Latches the lost flags and rolls the map back to where the pose was last trusted. */
        private fun markLost(reason: String) {
            localizationLost = true
            lostReason = reason
            // The rolled-back pose becomes the lostX, lostY and lostYawDeg reported in liveState.
            lostPose = slamEngine.rollback(lostRollbackMs)
        }

        /**
         * Depth band to beams. The image is the landscape sensor's, so an upright portrait row is a
         * sensor column (top at x = 0) and the portrait's left edge is the sensor's bottom row. The
         * band's columns give ranges in 16 bearing bins; the upper half of the band and the middle
         * half each have their own nearest valid distance.
         */
        private fun depthBeams(img: Image, intr: CameraIntrinsics): Beams {
            val w = img.width
            val h = img.height
            val plane = img.planes[0]
            val buf = plane.buffer.order(ByteOrder.LITTLE_ENDIAN)
            // Depth is unsigned 16-bit little-endian millimetres, so 1500 reads as 1.5 m; 0 means
            // no reading.
            fun meters(x: Int, y: Int): Double = (buf.getShort(y * plane.rowStride + x * plane.pixelStride).toInt() and 0xFFFF) / 1000.0
            // The ego mask learns only while moving faster than 0.05 m/s and not frozen, from the
            // nearest depth per grid cell over every second pixel.
            if (speed > 0.05 && !ego.frozen) {
                val grid = FloatArray(ego.gridW * ego.gridH) { Float.NaN }
                for (y in 0 until h step 2) for (x in 0 until w step 2) {
                    val m = meters(x, y)
                    if (m <= 0.0) continue
                    val i = (y * ego.gridH / h) * ego.gridW + x * ego.gridW / w
                    if (grid[i].isNaN() || m < grid[i]) grid[i] = m.toFloat()
                }
                ego.updateOnMotion(grid)
            }
            val dims = intr.imageDimensions
            // Intrinsics are given for imageDimensions, so focal length and principal point are
            // scaled to the depth image's height.
            val fyPx = intr.focalLength[1] * h / dims[1]
            val cyPx = intr.principalPoint[1] * h / dims[1]
            val x0 = (depthTopFrac * w).toInt()
            // The band always has at least one column.
            val x1 = (depthBottomFrac * w).toInt().coerceAtLeast(x0 + 1)
            val xm = (x0 + x1) / 2
            val bins = 16
            val best = DoubleArray(bins) { Double.MAX_VALUE }
            var points = 0
            for (y in 0 until h step 2) {
                val b = atan((cyPx - y) / fyPx)
                val bin = ((h - 1 - y) * bins / h).coerceIn(0, bins - 1)
                for (x in x0 until x1 step 2) {
                    if (ego.isMasked(x, y, w, h)) continue
                    val z = meters(x, y)
                    // Keeps readings up to 4 m that clear their half's minimum distance.
                    if (z <= 0.0 || z > 4.0 || z < (if (x < xm) depthUpperMinM else depthMidMinM)) continue
                    points++
                    val r = z / cos(b)
                    if (r < best[bin]) best[bin] = r
                }
            }
            // Each bin's bearing is taken at the centre row of that bin.
            return toBeams(best, (0 until bins).map { i -> Math.toDegrees(atan((cyPx - (h - 1 - (i + 0.5) * h / bins)) / fyPx)) }, points)
        }

        /** Point cloud to beams: points at about the camera's height within 30 degrees of the heading. */
        private fun cloudBeams(pts: java.nio.FloatBuffer, raw: Raw, camY: Double): Beams {
            val bins = 16
            val best = DoubleArray(bins) { Double.MAX_VALUE }
            var points = 0
            for (i in 0 until pts.remaining() / 4) {
                val px = pts.get(i * 4).toDouble(); val py = pts.get(i * 4 + 1).toDouble()
                val pz = pts.get(i * 4 + 2).toDouble(); val conf = pts.get(i * 4 + 3)
                // Drops points with confidence below 0.2 and those more than 0.35 m below or 0.6 m
                // above the camera.
                if (conf < 0.2f || py - camY < -0.35 || py - camY > 0.6) continue
                // Uses the same flip as the raw pose (map y = -z), so bearings compare with
                // raw.yawDeg.
                val dx = px - raw.x; val dy = -pz - raw.y
                val r = hypot(dx, dy)
                val b = angDelta(raw.yawDeg, Math.toDegrees(atan2(dx, dy)))
                if (r < 0.1 || r > 4.0 || abs(b) > 30.0) continue
                points++
                val bin = ((b + 30.0) / 60.0 * bins).toInt().coerceIn(0, bins - 1)
                if (r < best[bin]) best[bin] = r
            }
            return toBeams(best, (0 until bins).map { i -> -30.0 + (i + 0.5) * 60.0 / bins }, points)
        }

        /** Bins with a reading become beams; bearings left of -12 degrees are the left sector, right of +12 the right. */
        private fun toBeams(best: DoubleArray, bearings: List<Double>, points: Int): Beams {
            // Bins still at MAX_VALUE had no reading and are dropped.
            val beams = best.indices.filter { best[it] < Double.MAX_VALUE }.map { bearings[it] to best[it] }
            fun sector(f: (Double) -> Boolean) = beams.filter { f(it.first) }.minOfOrNull { it.second }
            // The centre sector includes ±12 degrees exactly.
            return Beams(beams, sector { it < -12.0 }, sector { abs(it) <= 12.0 }, sector { it > 12.0 }, points)
        }
    }

    /** YUV_420_888 camera image to an upright (portrait) bitmap through NV21 and JPEG. */
    private fun yuvToBitmap(img: Image): Bitmap {
        val w = img.width
        val h = img.height
        val (yp, up, vp) = img.planes
        // NV21 is the full Y plane followed by interleaved V and U at quarter resolution.
        val nv21 = ByteArray(w * h * 3 / 2)
        var o = 0
        // Each byte is read through its plane's row and pixel strides, so padded planes copy
        // correctly.
        for (row in 0 until h) for (col in 0 until w) nv21[o++] = yp.buffer.get(row * yp.rowStride + col * yp.pixelStride)
        for (row in 0 until h / 2) for (col in 0 until w / 2) {
            // V comes before U in each pair, as NV21 requires.
            nv21[o++] = vp.buffer.get(row * vp.rowStride + col * vp.pixelStride)
            nv21[o++] = up.buffer.get(row * up.rowStride + col * up.pixelStride)
        }
        val out = ByteArrayOutputStream()
        YuvImage(nv21, ImageFormat.NV21, w, h, null).compressToJpeg(Rect(0, 0, w, h), 90, out)
        val landscape = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size())
        // Turns the landscape sensor image 90 degrees clockwise into portrait.
        val upright = Bitmap.createBitmap(landscape, 0, 0, landscape.width, landscape.height, Matrix().apply { postRotate(90f) }, true)
        // createBitmap can hand back its source, so the source is recycled only when a new bitmap
        // was made.
        if (upright !== landscape) landscape.recycle()
        return upright
    }

    /** Same turn as MiniSlamEngine's: a heading h becomes h + dyawDeg. */
    private fun rotate(x: Double, y: Double, dyawDeg: Double): Pair<Double, Double> {
        // For example (0, 1), heading 0, turned by 90 becomes (1, 0), heading 90.
        val a = Math.toRadians(dyawDeg)
        return (x * cos(a) + y * sin(a)) to (-x * sin(a) + y * cos(a))
    }

    /**
     * Maps any angle into [0, 360): -30 becomes 330.
     */
    private fun norm(deg: Double) = ((deg % 360.0) + 360.0) % 360.0
    /**
     * Signed shortest turn in [-180, 180): from 350 to 10 gives +20.
     */
    private fun angDelta(from: Double, to: Double) = (((to - from) % 360.0) + 540.0) % 360.0 - 180.0
}
