/*
 * Captures still photos through Camera2, or takes a caller's bitmap, then runs ML Kit text
 * recognition, downscales the image, scores motion and visual revisits, and can burn OCR boxes
 * into it before returning the JPEG as Base64 in a CapturedPhoto. capturePhoto also writes an
 * unscaled, rotated copy to one fixed cache file. cropLastPhoto, annotateLastPhoto and the
 * stitchPhotos fallback read that file later, so they need an earlier capture. Motion and revisit
 * scoring share state across calls: the previous luma thumbnail and a bounded keyframe list under
 * a lock, both cleared by resetVisualMemory. stitchPhotos and composeSideBySideComparison draw
 * composite images on a canvas.
 */
package jp.dordenex.methings.device

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Base64
import android.util.Size
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Holds a Context for the camera service, the cache directory and permission checks. The only
 * mutable state is the visual memory, so motion and revisit scores compare each frame with earlier
 * frames processed by this same instance.
 */
class CameraController(private val context: Context) {

    /**
     * Normalized box: x and y are the top-left corner and w and h the size, all as fractions of
     * the image. drawBoxesOnBitmap clamps the corners to [0,1] and draws a non-blank label above
     * the box.
     */
    data class AnnotationBox(
        val x: Float,
        val y: Float,
        val w: Float,
        val h: Float,
        val label: String,
    )
    /**
     * Counts frames seen by matchAndStoreKeyframe since the last reset. It is changed only while
     * keyframeLock is held and becomes the numeric part of ids such as kf_7.
     */
    private var captureCounter = 0

    /**
     * Looked up on first use, so building the controller does not touch the system service.
     */
    private val cameraManager by lazy {
        context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }

    /**
     * Created on the first OCR call and reused for every later recognition.
     */
    private val textRecognizer: TextRecognizer by lazy {
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    }

    /**
     * Luma thumbnail of the last scored frame. computeAndStoreMotionScore swaps in the new
     * thumbnail atomically and compares it with the old one, so the first frame after construction
     * or reset has no score.
     */
    private val lastLumaThumb = AtomicReference<ByteArray?>(null)
    /**
     * Guards keyframes and captureCounter together, so ids and frame indexes stay in step.
     */
    private val keyframeLock = Any()
    /**
     * Stored keyframes in insertion order, oldest first. The list is capped at 80 entries by
     * dropping the head.
     */
    private val keyframes: MutableList<VisualKeyframe> = mutableListOf()

    /**
     * normVec is a 32x32 luma vector with its mean subtracted, scaled to unit length. The dot
     * product of two such vectors is therefore their correlation in [-1, 1]. frameIndex is used to
     * skip near neighbours.
     */
    private data class VisualKeyframe(
        val id: String,
        val frameIndex: Int,
        val normVec: FloatArray,
    )

    /**
     * Returns how many keyframes were dropped. It also restarts the counter, so the next frame
     * becomes kf_1, and clears the motion baseline, so the next capture reports a null motion
     * score.
     */
    fun resetVisualMemory(): Int {
        return synchronized(keyframeLock) {
            val removed = keyframes.size
            keyframes.clear()
            captureCounter = 0
            lastLumaThumb.set(null)
            removed
        }
    }

    /**
     * Builds one summary per camera id. A camera whose characteristics lookup throws is dropped
     * instead of failing the whole list. The size reported is the JPEG output size with the
     * largest pixel area, or 0x0 when none is listed; for example, sizes 4000x3000 and 1920x1080
     * yield 4000x3000.
     */
    fun listCameras(): List<CameraSummary> {
        return cameraManager.cameraIdList.mapNotNull { id ->
            runCatching {
                val ch = cameraManager.getCameraCharacteristics(id)
                val facing = ch.get(CameraCharacteristics.LENS_FACING)
                val lens = when (facing) {
                    CameraCharacteristics.LENS_FACING_BACK -> "back"
                    CameraCharacteristics.LENS_FACING_FRONT -> "front"
                    CameraCharacteristics.LENS_FACING_EXTERNAL -> "external"
                    else -> "unknown"
                }
                // Comparing with true treats a missing entry as no flash.
                val hasFlash = ch.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
                val sensorOrientation = ch.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
                val map = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                val sizes = map?.getOutputSizes(ImageFormat.JPEG) ?: emptyArray()
                val maxSize = sizes.maxByOrNull { it.width.toLong() * it.height.toLong() } ?: Size(0, 0)
                CameraSummary(
                    id,
                    lens,
                    hasFlash,
                    sensorOrientation,
                    maxSize.width,
                    maxSize.height,
                )
            }.getOrNull()
        }
    }

    /**
     * Runs on the IO dispatcher and turns every failure, including a denied permission, into a
     * failed Result. On success it returns the id whose torch was switched.
     */
    suspend fun setTorch(enabled: Boolean, cameraId: String? = null): Result<String> =
        withContext(Dispatchers.IO) {
            runCatching {
                if (!PermissionHelper.ensurePermissions(context, listOf(Manifest.permission.CAMERA))) {
                    throw IllegalStateException("CAMERA permission was denied. Grant Camera permission in Setup.")
                }
                val list = listCameras()
                // Order of choice: a non-blank id that appears in the list, else a back camera
                // with flash, else any camera with flash. An id that matches nothing falls through
                // to these fallbacks instead of failing.
                val target = cameraId?.takeIf { it.isNotBlank() }?.let { id -> list.firstOrNull { it.id == id } }
                    ?: list.firstOrNull { it.lens.equals("back", true) && it.hasFlash }
                    ?: list.firstOrNull { it.hasFlash }
                    ?: throw IllegalStateException("No torch-capable camera available")
                cameraManager.setTorchMode(target.id, enabled)
                target.id
            }
        }

    /**
     * Opens the camera, sets up a session with one JPEG output, fires one still capture, then
     * post-processes the frame. Each Camera2 callback completes a CompletableDeferred that the
     * coroutine awaits with a timeout, so a stalled step ends as a failure instead of hanging. The
     * finally block releases session, device, reader, thread and executor on every path. The lint
     * suppression relies on the permission check at the top.
     */
    @SuppressLint("MissingPermission")
    suspend fun capturePhoto(
        lens: String = "back",
        cameraId: String? = null,
        maxEdge: Int = 1024,
        jpegQuality: Int = 80,
        flash: Boolean = false,
        runOcr: Boolean = true,
        annotateOcr: Boolean = false,
    ): Result<CapturedPhoto> = withContext(Dispatchers.IO) {
        val granted = PermissionHelper.ensurePermissions(context, listOf(Manifest.permission.CAMERA))
        if (!granted) {
            return@withContext Result.failure(
                IllegalStateException("CAMERA permission was denied. Grant Camera permission in Setup.")
            )
        }
        val cameras = listCameras()
        // A non-blank id must match exactly, with no fallback when it does not. Without an id, the
        // first camera whose lens name matches (ignoring case) is used, else the first camera of
        // any kind.
        val target = (if (!cameraId.isNullOrBlank()) {
            cameras.firstOrNull { it.id == cameraId }
        } else {
            cameras.firstOrNull { it.lens.equals(lens, true) } ?: cameras.firstOrNull()
        }) ?: return@withContext Result.failure(IllegalStateException("No matching camera found"))

        // Device, reader and capture callbacks run on this dedicated looper thread. Session state
        // callbacks run on the single-thread executor. Both are torn down in finally.
        val workThread = HandlerThread("methings_camera2").also { it.start() }
        val handler = Handler(workThread.looper)
        val executor = Executors.newSingleThreadExecutor()

        // Nullable holders, so finally can close whatever was created before a failure.
        var device: CameraDevice? = null
        var session: CameraCaptureSession? = null
        var reader: ImageReader? = null

        try {
            val ch = cameraManager.getCameraCharacteristics(target.id)
            val map = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            val jpegSizes = map?.getOutputSizes(ImageFormat.JPEG) ?: emptyArray()
            // Picks the JPEG size whose long edge is closest to 1920, among sizes with a long edge
            // from 1280 to 2560. Otherwise it takes the closest size of all, else 1920x1080 when
            // the map lists none. Example: long edges 2560 and 1600 are 640 and 320 away, so the
            // 1600 size wins.
            val targetDim = 1920
            val jpegSize = jpegSizes
                .filter { maxOf(it.width, it.height) in 1280..2560 }
                .minByOrNull { kotlin.math.abs(maxOf(it.width, it.height) - targetDim) }
                ?: jpegSizes.minByOrNull { kotlin.math.abs(maxOf(it.width, it.height) - targetDim) }
                ?: Size(1920, 1080)

            // Only the first outcome of the state callback counts. A later disconnect or error
            // after onOpened does not replace the opened device.
            val openDeferred = CompletableDeferred<Result<CameraDevice>>()
            cameraManager.openCamera(target.id, object : CameraDevice.StateCallback() {
                // A camera that opens after the wait timed out is closed at once.
                override fun onOpened(camera: CameraDevice) { if (!openDeferred.complete(Result.success(camera))) camera.close() }
                override fun onDisconnected(camera: CameraDevice) {
                    if (!openDeferred.isCompleted) openDeferred.complete(Result.failure(IllegalStateException("Camera disconnected")))
                }
                override fun onError(camera: CameraDevice, error: Int) {
                    if (!openDeferred.isCompleted) openDeferred.complete(Result.failure(IllegalStateException("Camera open error: $error")))
                }
            }, handler)

            // Waits up to 6 seconds. A timeout yields null and becomes the timeout error. A failed
            // Result is rethrown by getOrThrow and caught below.
            device = withTimeoutOrNull(6000) { openDeferred.await() }?.getOrThrow()
                ?: throw IllegalStateException("Timed out opening camera").also { openDeferred.cancel() }

            // Completed with the bytes of the first JPEG delivered. Later images are still
            // acquired and closed, and a second complete has no effect.
            val imageDeferred = CompletableDeferred<ByteArray>()
            // At most two images are buffered. For JPEG the first plane holds the whole encoded
            // file, so its bytes are copied out before close releases the buffer.
            reader = ImageReader.newInstance(jpegSize.width, jpegSize.height, ImageFormat.JPEG, 2).apply {
                setOnImageAvailableListener({ r ->
                    val image = r.acquireLatestImage() ?: return@setOnImageAvailableListener
                    try {
                        val buffer = image.planes[0].buffer
                        val bytes = ByteArray(buffer.remaining())
                        buffer.get(bytes)
                        imageDeferred.complete(bytes)
                    } finally {
                        image.close()
                    }
                }, handler)
            }

            // The session's only output is the reader surface, which is also the only target the
            // capture request adds.
            val sessionDeferred = CompletableDeferred<Result<CameraCaptureSession>>()
            val outputConfig = OutputConfiguration(reader.surface)
            val sessionConfig = SessionConfiguration(
                SessionConfiguration.SESSION_REGULAR,
                listOf(outputConfig),
                executor,
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(sess: CameraCaptureSession) {
                        sessionDeferred.complete(Result.success(sess))
                    }
                    override fun onConfigureFailed(sess: CameraCaptureSession) {
                        sessionDeferred.complete(Result.failure(IllegalStateException("Camera session configuration failed")))
                    }
                }
            )
            device.createCaptureSession(sessionConfig)
            // Same 6-second wait as opening. onConfigureFailed surfaces as an exception from
            // getOrThrow.
            session = withTimeoutOrNull(6000) { sessionDeferred.await() }?.getOrThrow()
                ?: throw IllegalStateException("Timed out creating capture session")

            delay(350)

            // Still-capture template with auto control, continuous-picture autofocus and
            // auto-exposure. Forced flash is used only when the caller asked for flash and the
            // camera reported a flash unit. The sensor encodes at quality 90; the jpegQuality
            // argument applies only to the later re-encode.
            val req = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).apply {
                addTarget(reader.surface)
                set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                set(
                    CaptureRequest.CONTROL_AE_MODE,
                    if (flash && target.hasFlash) {
                        CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH
                    } else {
                        CaptureRequest.CONTROL_AE_MODE_ON
                    }
                )
                set(CaptureRequest.JPEG_QUALITY, 90.toByte())
            }.build()

            // No capture callback is passed. Completion is seen only through the reader listener,
            // which is given up to 8 seconds.
            session.capture(req, null, handler)
            val jpegBytes = withTimeoutOrNull(8000) { imageDeferred.await() }
                ?: throw IllegalStateException("Timed out waiting for photo capture")

            // decodeByteArray gives null for undecodable data, which becomes an exception here.
            val decoded = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size)
                ?: throw IllegalStateException("Failed to decode captured JPEG")
            // Rotates by the camera's sensor orientation; for example, 90 turns a 1920x1080 frame
            // into 1080x1920. The decoded bitmap is recycled only when rotation produced a new
            // bitmap.
            val oriented = rotateIfNeeded(decoded, target.sensorOrientation)
            if (oriented != decoded) decoded.recycle()

            // Dimensions after rotation and before downscaling. They are reported as the full size
            // and match the saved full-resolution file.
            val fullW = oriented.width
            val fullH = oriented.height

            // Save untouched full-resolution capture for later annotate/crop calls.
            runCatching {
                val fullOut = ByteArrayOutputStream()
                oriented.compress(Bitmap.CompressFormat.JPEG, 92, fullOut)
                getLastFullCaptureFile().writeBytes(fullOut.toByteArray())
            }

            // Run ML Kit at full resolution for best OCR accuracy.
            val ocrBoxes: List<OcrTextBox> = if (runOcr) runOcrOnBitmap(oriented) else emptyList()

            // Scale down after OCR - text is already decoded, so a smaller Base64 is fine.
            val scaled = scaleDownIfNeeded(oriented, maxEdge.coerceIn(320, 1920))
            // Reference check: the rotated bitmap is recycled only when scaling made a separate
            // copy.
            if (scaled !== oriented) oriented.recycle()

            // Both scores use the downscaled image and update shared visual memory. Every capture
            // that reaches this point therefore moves the motion baseline and the keyframe counter
            // forward.
            val motionScore = computeAndStoreMotionScore(scaled)
            val (keyframeId, revisitScore, revisitOf) = matchAndStoreKeyframe(scaled)

            // Optionally burn OCR bounding boxes into the JPEG.
            val imageForEncode: Bitmap = if (annotateOcr && ocrBoxes.isNotEmpty()) {
                // OCR boxes hold a center and a size as fractions. Subtracting half the size gives
                // the top-left corner that AnnotationBox expects; for example, cx 0.5 and w 0.2
                // give x 0.4. Because fractions do not depend on image size, boxes found at full
                // resolution line up on the scaled image.
                val annotBoxes = ocrBoxes.map { b ->
                    val left = b.cx - b.w / 2.0
                    val top = b.cy - b.h / 2.0
                    AnnotationBox(left.toFloat(), top.toFloat(), b.w.toFloat(), b.h.toFloat(), b.text)
                }
                val annotated = drawBoxesOnBitmap(scaled, annotBoxes)
                // drawBoxesOnBitmap returned a separate mutable copy, so the scaled source can be
                // released at once.
                scaled.recycle()
                annotated
            } else scaled

            val out = ByteArrayOutputStream()
            // Output quality is clamped to 40..95 before encoding.
            imageForEncode.compress(Bitmap.CompressFormat.JPEG, jpegQuality.coerceIn(40, 95), out)
            val bytes = out.toByteArray()
            val outW = imageForEncode.width
            val outH = imageForEncode.height
            // Width and height are read before recycling, since the bitmap cannot be used
            // afterwards.
            imageForEncode.recycle()

            // Each capture also leaves a timestamped JPEG of the returned image, named with the
            // lens, in cache/captures. stitchPhotos accepts paths only from that folder.
            val outDir = File(context.cacheDir, "captures").apply { mkdirs() }
            val outFile = File(outDir, "cam_${target.lens}_${System.currentTimeMillis()}.jpg")
            outFile.writeBytes(bytes)

            Result.success(
                CapturedPhoto(
                    target.id,
                    target.lens,
                    outW,
                    outH,
                    fullW,
                    fullH,
                    Base64.encodeToString(bytes, Base64.NO_WRAP),
                    outFile.absolutePath,
                    ocrBoxes,
                    motionScore,
                    keyframeId,
                    revisitScore,
                    revisitOf,
                )
            )
        } catch (e: Exception) {
            // Exceptions from camera setup, timeouts, decoding or encoding all become a failed
            // Result.
            Result.failure(e)
        } finally {
            // Each release is wrapped on its own, so one failing close does not skip the rest.
            // quitSafely lets messages already queued on the handler run before the thread stops.
            runCatching { session?.close() }
            runCatching { device?.close() }
            runCatching { reader?.close() }
            runCatching { workThread.quitSafely() }
            runCatching { executor.shutdown() }
        }
    }

    /**
     * Turns a bitmap from outside the camera pipeline into a CapturedPhoto. It saves a full-size JPEG
     * and optionally runs OCR. It then scales the image down and records motion and keyframe data
     * through the controller. If asked, it draws the OCR boxes. Finally it encodes the image, saves it
     * to the cache and Base64-encodes it. Any exception becomes a failed Result, and the input bitmap
     * is always recycled, so callers must not reuse it.
     */
    suspend fun processExternalBitmap(
        bitmap: Bitmap,
        lens: String = "back",
        cameraId: String = "arcore",
        maxEdge: Int = 1024,
        jpegQuality: Int = 82,
        runOcr: Boolean = true,
        annotateOcr: Boolean = false,
    ): Result<CapturedPhoto> = withContext(Dispatchers.IO) {
        runCatching {
            try {
                val srcWidth = bitmap.width
                val srcHeight = bitmap.height
                // Best-effort save of the full-resolution frame; failures are ignored.
                runCatching {
                    val jpegOut = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpegOut)
                    getLastFullCaptureFile().writeBytes(jpegOut.toByteArray())
                }

                val ocrBoxes = if (runOcr) {
                    runOcrOnBitmap(bitmap)
                } else {
                    emptyList()
                }
                // The requested edge is clamped to 320..1920, so a maxEdge of 4000 becomes 1920 and
                // 100 becomes 320.
                val resizedBitmap = scaleDownIfNeeded(bitmap, maxEdge.coerceIn(320, 1920))
                val motionScore = computeAndStoreMotionScore(resizedBitmap)
                val (keyframeId, revisitScore, revisitOf) = matchAndStoreKeyframe(resizedBitmap)
                val annotatedBitmap = if (annotateOcr && ocrBoxes.isNotEmpty()) {
                    drawBoxesOnBitmap(
                        resizedBitmap,
                        ocrBoxes.map {
                            // OCR boxes are centre-based, so the left and top edges are the centre
                            // minus half the size; for example, cx 100 and w 40 give left 80.
                            CameraController.AnnotationBox(
                                (it.cx - it.w / 2.0).toFloat(),
                                (it.cy - it.h / 2.0).toFloat(),
                                it.w.toFloat(),
                                it.h.toFloat(),
                                it.text,
                            )
                        },
                    )
                } else {
                    resizedBitmap
                }
                val out = ByteArrayOutputStream()
                annotatedBitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality.coerceIn(40, 95), out)
                val bytes = out.toByteArray()
                val outWidth = annotatedBitmap.width
                val outHeight = annotatedBitmap.height
                // Intermediates are recycled only when they are distinct objects. This leaves the
                // caller's bitmap to the finally block, so it is not recycled twice.
                if (annotatedBitmap !== resizedBitmap) {
                    annotatedBitmap.recycle()
                }
                if (resizedBitmap !== bitmap) {
                    resizedBitmap.recycle()
                }

                val dir = File(context.cacheDir, "captures").apply { mkdirs() }
                // The file name separates captures by lens and by the current time in milliseconds.
                val out_file = File(dir, "cam_${lens}_${System.currentTimeMillis()}.jpg")
                out_file.writeBytes(bytes)
                CapturedPhoto(
                    cameraId,
                    lens,
                    outWidth,
                    outHeight,
                    srcWidth,
                    srcHeight,
                    Base64.encodeToString(bytes, Base64.NO_WRAP),
                    out_file.absolutePath,
                    ocrBoxes,
                    motionScore,
                    keyframeId,
                    revisitScore,
                    revisitOf,
                )
            } finally {
                bitmap.recycle()
            }
        }
    }

    /**
     * Crops a normalized region from last_full.jpg, so capturePhoto must have run first. OCR runs
     * on the crop at source resolution, and the result is then downscaled and encoded. Box
     * coordinates are fractions of the crop, not of the whole photo. Visual memory is not touched.
     */
    suspend fun cropLastPhoto(
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        maxEdge: Int = 1024,
        jpegQuality: Int = 85,
    ): Result<CapturedPhoto> = withContext(Dispatchers.IO) {
        runCatching {
            val srcFile = getLastFullCaptureFile()
            if (!srcFile.exists()) throw IllegalStateException("No captured photo available yet. Call camera_capture first.")
            val src = BitmapFactory.decodeFile(srcFile.absolutePath)
                ?: throw IllegalStateException("Failed to decode last full-resolution photo")
            try {
                // The origin is capped at 0.95, so at least 5% of each side remains. Width and
                // height are at least 0.05 and at most what is left to the edge. On a 4000x3000
                // source, x 0.9 and w 0.5 give left 3600 and cropW 400.
                val cx = x.coerceIn(0f, 0.95f)
                val cy = y.coerceIn(0f, 0.95f)
                val left = (cx * src.width).toInt().coerceIn(0, src.width - 1)
                val top = (cy * src.height).toInt().coerceIn(0, src.height - 1)
                // The integer clamps keep the rectangle inside the bitmap after float rounding,
                // which createBitmap requires.
                val cropW = (w.coerceIn(0.05f, 1f - cx) * src.width).toInt().coerceIn(1, src.width - left)
                val cropH = (h.coerceIn(0.05f, 1f - cy) * src.height).toInt().coerceIn(1, src.height - top)
                val cropped = Bitmap.createBitmap(src, left, top, cropW, cropH)
                try {
                    // Run ML Kit on the full-resolution crop before downscaling.
                    val ocrBoxes = runOcrOnBitmap(cropped)
                    val scaled = scaleDownIfNeeded(cropped, maxEdge.coerceIn(320, 1920))
                    val out = ByteArrayOutputStream()
                    // Quality here is clamped to 50..95.
                    scaled.compress(Bitmap.CompressFormat.JPEG, jpegQuality.coerceIn(50, 95), out)
                    val outW = scaled.width
                    val outH = scaled.height
                    // Only a separate scaled copy is released here. The crop itself is released in
                    // the finally below, so it is never recycled twice.
                    if (scaled !== cropped) scaled.recycle()
                    // Full size is that of the whole source photo, and the path points to
                    // last_full.jpg.
                    CapturedPhoto(
                        "crop",
                        "crop",
                        outW,
                        outH,
                        src.width,
                        src.height,
                        Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP),
                        srcFile.absolutePath,
                        ocrBoxes,
                    )
                } finally {
                    cropped.recycle()
                }
            } finally {
                src.recycle()
            }
        }
    }

    /**
     * Draw colored boxes over the last full-resolution capture and return as base64.
     * Coordinates are normalized [0..1] relative to the image.
     */
    suspend fun annotateLastPhoto(
        boxes: List<AnnotationBox>,
        maxEdge: Int = 1024,
        jpegQuality: Int = 85,
    ): Result<CapturedPhoto> = withContext(Dispatchers.IO) {
        // Boxes are drawn after downscaling. Because they are fractions, they land where they
        // would on the full photo. Full width and height come from the decoded source.
        runCatching {
            val src = getLastFullCaptureFile()
            if (!src.exists()) throw IllegalStateException("No captured photo available yet. Call camera_capture first.")
            val bitmap = BitmapFactory.decodeFile(src.absolutePath)
                ?: throw IllegalStateException("Failed to decode last full-resolution photo")
            try {
                // When the photo already fits maxEdge, scaled is the decoded bitmap and is
                // recycled once in the outer finally. Otherwise the smaller copy is released as
                // soon as the annotated copy exists.
                val scaled = scaleDownIfNeeded(bitmap, maxEdge.coerceIn(320, 1920))
                val annotated = drawBoxesOnBitmap(scaled, boxes)
                if (scaled !== bitmap) scaled.recycle()
                try {
                    val out = ByteArrayOutputStream()
                    annotated.compress(Bitmap.CompressFormat.JPEG, jpegQuality.coerceIn(50, 95), out)
                    CapturedPhoto(
                        "annotated",
                        "annotated",
                        annotated.width,
                        annotated.height,
                        bitmap.width,
                        bitmap.height,
                        Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP),
                        src.absolutePath,
                    )
                } finally {
                    annotated.recycle()
                }
            } finally {
                bitmap.recycle()
            }
        }
    }

    /**
     * Stitch multiple full-resolution masters into a labeled contact sheet.
     * If paths are provided, those masters are used directly; otherwise
     * falls back to the latest full capture.
     */
    suspend fun stitchPhotos(
        paths: List<String>,
        labels: List<String> = emptyList(),
        columns: Int = 0,
        maxEdge: Int = 1440,
        jpegQuality: Int = 82,
    ): Result<CapturedPhoto> = withContext(Dispatchers.IO) {
        runCatching {
        // Blank entries are dropped after trimming, and duplicates are removed keeping the first
        // occurrence.
        val requestedPaths = paths
            .mapNotNull { p ->
                val t = p.trim()
                if (t.isBlank()) null else t
            }
            .distinct()
        // A requested path is kept only if it is an existing regular file whose canonical path
        // lies inside cache/captures. Other paths are skipped silently. The call fails below only
        // when none remain.
        val sourceFiles = if (requestedPaths.isNotEmpty()) {
            requestedPaths.mapNotNull { path ->
                val f = File(path)
                if (f.exists() && f.isFile && isInsideCapturesDir(f)) f else null
            }
        } else {
            // With no usable request paths, the latest full capture is used. If that file does not
            // exist, decoding yields nothing and the empty-bitmap check fails the call.
            listOf(getLastFullCaptureFile())
        }
        if (sourceFiles.isEmpty()) throw IllegalStateException("No source JPEGs found for stitching.")

        // At most 12 tiles.
        val safeSources = sourceFiles.take(12)
        // Undecodable files are skipped without error. Labels are then matched to tiles by
        // position among the decoded bitmaps.
        val bitmaps = safeSources.mapNotNull { f -> BitmapFactory.decodeFile(f.absolutePath) }
        if (bitmaps.isEmpty()) throw IllegalStateException("Failed to decode source photos for stitching.")

        try {
            val count = bitmaps.size
            // Explicit columns are clamped to 1..count. Otherwise one or two photos sit in a
            // single row, and larger counts use ceil(sqrt(count)) columns; for example, 5 photos
            // give 3 columns and ceil(5/3) = 2 rows.
            val cols = if (columns > 0) {
                columns.coerceIn(1, count)
            } else if (count <= 2) {
                // A single row (side-by-side) for one or two photos.
                count
            } else {
                kotlin.math.max(1, kotlin.math.ceil(kotlin.math.sqrt(count.toDouble())).toInt())
            }
            val rows = kotlin.math.max(1, kotlin.math.ceil(count.toDouble() / cols.toDouble()).toInt())

            val gap = 12
            // Mean width-to-height ratio over all tiles, floored at 0.35 so very tall sources
            // cannot drive the tile height up without bound.
            val avgAspect = bitmaps
                .map { b -> b.width.toDouble() / b.height.toDouble().coerceAtLeast(1.0) }
                .average()
                .coerceAtLeast(0.35)
            // Both budgets come from the same clamped maxEdge, so the sheet aims at a square bound
            // of 720..3200 pixels per side. The 120 and 220 pixel tile floors can still push it
            // larger.
            val widthBudget = maxEdge.coerceIn(720, 3200)
            val heightBudget = maxEdge.coerceIn(720, 3200)

            val maxTileWByWidth = ((widthBudget - gap * (cols - 1)) / cols).coerceAtLeast(120)
            val maxTileHByHeight = ((heightBudget - gap * (rows - 1)) / rows).coerceAtLeast(120)

            // Pick a tile size that fits the global budget.
            val tileWByAspect = if (avgAspect >= 1.0) 780 else (780.0 * avgAspect).toInt().coerceAtLeast(360)
            val tileW = minOf(maxTileWByWidth, tileWByAspect).coerceAtLeast(220)
            val tileH = minOf(maxTileHByHeight, ((tileW.toDouble() / avgAspect).toInt()).coerceAtLeast(220)).coerceAtLeast(220)

            val outW = cols * tileW + gap * (cols - 1)
            val outH = rows * tileH + gap * (rows - 1)
            val out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
            try {
                val canvas = Canvas(out)
                canvas.drawColor(Color.parseColor("#0B0E14"))

                val tilePaint = Paint(Paint.ANTI_ALIAS_FLAG)
                tilePaint.color = Color.parseColor("#131C2E")
                tilePaint.style = Paint.Style.FILL

                val stroke = Paint(Paint.ANTI_ALIAS_FLAG)
                stroke.color = Color.parseColor("#22304A")
                stroke.style = Paint.Style.STROKE
                stroke.strokeWidth = 2f

                val badgeBg = Paint(Paint.ANTI_ALIAS_FLAG)
                badgeBg.color = Color.argb(220, 9, 11, 15)
                badgeBg.style = Paint.Style.FILL

                val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG)
                badgePaint.color = Color.parseColor("#F59E0B")
                // Badge sizing is driven by tile size, not source image size.
                val smallTileMin = kotlin.math.min(tileW, tileH)
                // Sizes follow the shorter tile side and are clamped. A 476 pixel side gives
                // padding 23.8 clamped to 16, margin 14.28 clamped to 14, and text size 23.8.
                val badgePadding = (smallTileMin * 0.05f).coerceIn(10f, 16f)
                val badgeMargin = (smallTileMin * 0.03f).coerceIn(8f, 14f)
                badgePaint.textSize = (smallTileMin * 0.05f).coerceIn(18f, 26f)
                badgePaint.isFakeBoldText = true

                // Tiles fill row by row. Index 4 with 3 columns lands at column 1, row 1, offset
                // by the tile size plus the 12 pixel gap.
                bitmaps.forEachIndexed { idx, bmp ->
                    val col = idx % cols
                    val row = idx / cols
                    val left = col * (tileW + gap)
                    val top = row * (tileH + gap)
                    val rect = RectF(left.toFloat(), top.toFloat(), (left + tileW).toFloat(), (top + tileH).toFloat())

                    canvas.drawRoundRect(rect, 8f, 8f, tilePaint)

                    // Center-crop so the image fills the cell.
                    val fitScale = maxOf(tileW.toFloat() / bmp.width.coerceAtLeast(1), tileH.toFloat() / bmp.height.coerceAtLeast(1))
                    val srcW = (tileW / fitScale).toInt().coerceAtMost(bmp.width)
                    val srcH = (tileH / fitScale).toInt().coerceAtMost(bmp.height)
                    val srcX = ((bmp.width - srcW) / 2).coerceAtLeast(0)
                    val srcY = ((bmp.height - srcH) / 2).coerceAtLeast(0)
                    val srcRect = Rect(srcX, srcY, (srcX + srcW).coerceAtMost(bmp.width), (srcY + srcH).coerceAtMost(bmp.height))

                    canvas.drawBitmap(bmp, srcRect, rect, null)
                    canvas.drawRoundRect(rect, 8f, 8f, stroke)

                    // Label priority:
                    // 1) explicit labels from caller
                    // 2) file name from source capture
                    // 3) "P" + (idx + 1)
                    val maxLabelLen = 24
                    val explicit = labels.getOrNull(idx)?.trim()?.takeIf { it.isNotEmpty() }
                    val fallbackName = safeSources.getOrNull(idx)?.name?.trim()?.takeIf { it.isNotEmpty() }
                    // Labels are cut to 24 characters. The fallback uses only the file name,
                    // without its directory.
                    val label = (explicit ?: fallbackName ?: "P${idx + 1}").take(maxLabelLen)

                    // Badge is placed in the top-left corner of the tile.
                    val tw = badgePaint.measureText(label)
                    val th = badgePaint.textSize
                    val pad = badgePadding
                    val mx = badgeMargin
                    val badgeH = th + pad
                    val maxW = (tileW - mx * 2f).coerceAtLeast(pad * 2f)
                    val badgeW = (tw + pad * 2f).coerceAtMost(maxW)
                    val by = rect.top + mx

                    // Prefer truncating to fit the tile width.
                    val finalLabel = if (badgeW < tw + pad * 2f) {
                        var t = label
                        while (t.length > 1 && (badgePaint.measureText("${t}…") + pad * 2f) > badgeW) {
                            t = t.dropLast(1)
                        }
                        "$t…"
                    } else {
                        label
                    }.take(maxLabelLen)

                    val finalTw = badgePaint.measureText(finalLabel)
                    val finalBadgeW = (finalTw + pad * 2f).coerceAtMost(maxW)

                    canvas.drawRoundRect(
                        RectF(rect.left + mx, by, rect.left + mx + finalBadgeW, by + badgeH),
                        6f, 6f, badgeBg
                    )
                    // The baseline sits one text size below the badge top, inside a badge whose
                    // height is the text size plus padding.
                    canvas.drawText(finalLabel, rect.left + mx + pad, by + th, badgePaint)
                }

                val bytes = ByteArrayOutputStream()
                out.compress(Bitmap.CompressFormat.JPEG, jpegQuality.coerceIn(50, 95), bytes)

                // Output and full size are both the sheet size. The path is that of the last of
                // the up to 12 source files.
                CapturedPhoto(
                    "stitch",
                    "stitch",
                    out.width,
                    out.height,
                    out.width,
                    out.height,
                    Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP),
                    safeSources.last().absolutePath,
                )
            } finally {
                out.recycle()
            }
        } finally {
            // Source bitmaps are released whether composition succeeded or threw.
            bitmaps.forEach { it.recycle() }
        }
        }
    }

    /**
     * Create a labeled reference-vs-live comparison image.
     * Input images should be base64-encoded JPEG/PNG.
     */
    fun composeSideBySideComparison(
        refBase64: String,
        liveBase64: String,
        targetHeight: Int = 640,
    ): String? {
        // Returns null instead of throwing when either input is not valid Base64 or not a
        // decodable image. If only the live image fails, the decoded reference is recycled first.
        val refBytes = runCatching { Base64.decode(refBase64, Base64.DEFAULT) }.getOrNull() ?: return null
        val liveBytes = runCatching { Base64.decode(liveBase64, Base64.DEFAULT) }.getOrNull() ?: return null
        val refBmp = BitmapFactory.decodeByteArray(refBytes, 0, refBytes.size) ?: return null
        val liveBmp = BitmapFactory.decodeByteArray(liveBytes, 0, liveBytes.size) ?: run {
            refBmp.recycle()
            return null
        }
        try {
            // Both images get the same height, clamped to 320..960. Each width follows its own
            // aspect ratio but is clamped to 200..900, so images outside that range are drawn with
            // a changed aspect. Example: a 1024x768 reference at height 640 gets width 853.
            val h = targetHeight.coerceIn(320, 960)
            val refW = (refBmp.width.toFloat() * h / refBmp.height.coerceAtLeast(1)).toInt().coerceIn(200, 900)
            val liveW = (liveBmp.width.toFloat() * h / liveBmp.height.coerceAtLeast(1)).toInt().coerceIn(200, 900)
            val pad = 10
            // Three 10 pixel pads sit left, between and right. Widths 853 and 480 give a 1363 by
            // 660 image.
            val outW = pad * 3 + refW + liveW
            val outH = h + pad * 2
            val out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
            try {
                val canvas = Canvas(out)
                canvas.drawColor(Color.parseColor("#0B0E14"))
                val refRect = RectF(pad.toFloat(), pad.toFloat(), (pad + refW).toFloat(), (pad + h).toFloat())
                val liveRect = RectF((pad * 2 + refW).toFloat(), pad.toFloat(), (pad * 2 + refW + liveW).toFloat(), (pad + h).toFloat())
                // A null source rectangle draws the whole bitmap, scaled into the destination
                // rectangle.
                canvas.drawBitmap(refBmp, null, refRect, null)
                canvas.drawBitmap(liveBmp, null, liveRect, null)
                val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(220, 9, 11, 15) }
                val refLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.parseColor("#F59E0B")
                    textSize = 24f
                    isFakeBoldText = true
                }
                val liveLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.parseColor("#38BDF8")
                    textSize = 24f
                    isFakeBoldText = true
                }
                // Local helper that draws a dark rounded tag with text at the top-left of a panel.
                // It uses canvas and bgPaint from the enclosing scope.
                fun drawTag(rect: RectF, text: String, paint: Paint) {
                    val tw = paint.measureText(text)
                    val th = paint.textSize
                    canvas.drawRoundRect(RectF(rect.left + 6f, rect.top + 6f, rect.left + tw + 24f, rect.top + th + 18f), 6f, 6f, bgPaint)
                    canvas.drawText(text, rect.left + 15f, rect.top + th + 8f, paint)
                }
                drawTag(refRect, "TARGET REFERENCE", refLabelPaint)
                drawTag(liveRect, "LIVE CAMERA", liveLabelPaint)
                val bytes = ByteArrayOutputStream()
                out.compress(Bitmap.CompressFormat.JPEG, 85, bytes)
                // Returning from inside the nested try still runs both finally blocks, so the
                // output and both inputs are recycled after encoding.
                return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
            } finally {
                out.recycle()
            }
        } finally {
            refBmp.recycle()
            liveBmp.recycle()
        }
    }

    // -------------------------------------------------------------------------
    // Drawing helper
    // -------------------------------------------------------------------------

    private fun drawBoxesOnBitmap(src: Bitmap, boxes: List<AnnotationBox>): Bitmap {
        // Draws on a mutable ARGB copy, leaving the source untouched; the caller decides when to
        // recycle each bitmap.
        val out = src.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(out)
        // Stroke width and label size scale with the long edge, with floors of 3 and 20. A 1024
        // pixel edge gives a stroke of about 4.65 and text of about 28.4.
        val strokeW = (maxOf(out.width, out.height) / 220f).coerceAtLeast(3f)
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#38BDF8")
            style = Paint.Style.STROKE
            strokeWidth = strokeW
        }
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(200, 9, 11, 15)
            style = Paint.Style.FILL
        }
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#34D399")
            textSize = (maxOf(out.width, out.height) / 36f).coerceAtLeast(20f)
            isFakeBoldText = true
        }
        boxes.forEach { b ->
            val x1 = (b.x.coerceIn(0f, 1f) * out.width)
            val y1 = (b.y.coerceIn(0f, 1f) * out.height)
            val x2 = ((b.x + b.w).coerceIn(0f, 1f) * out.width)
            val y2 = ((b.y + b.h).coerceIn(0f, 1f) * out.height)
            canvas.drawRect(RectF(x1, y1, x2, y2), strokePaint)
            if (b.label.isNotBlank()) {
                val tw = labelPaint.measureText(b.label)
                val th = labelPaint.textSize
                // The label sits just above the box. With no room above, it is pinned to the top
                // edge and overlaps the box.
                val ly = (y1 - th - 10f).coerceAtLeast(0f)
                canvas.drawRect(RectF(x1, ly, x1 + tw + 14f, ly + th + 10f), bgPaint)
                canvas.drawText(b.label, x1 + 7f, ly + th + 2f, labelPaint)
            }
        }
        return out
    }

    // -------------------------------------------------------------------------
    // OCR - returns structured boxes with normalized coordinates.
    // -------------------------------------------------------------------------

    private suspend fun runOcrOnBitmap(bitmap: Bitmap): List<OcrTextBox> {
        // Bridges the recognizer's task callbacks to a suspend result. Failure, or no answer
        // within 3 seconds, gives an empty list, so OCR never fails the calling operation.
        val deferred = CompletableDeferred<List<OcrTextBox>>()
        // The bitmap is read as-is with rotation 0, so callers pass it upright, as capturePhoto
        // does after rotating.
        val image = InputImage.fromBitmap(bitmap, 0)  // rotationDegrees = 0
        val imgW = bitmap.width.toDouble().coerceAtLeast(1.0)
        val imgH = bitmap.height.toDouble().coerceAtLeast(1.0)
        textRecognizer.process(image)
            .addOnSuccessListener { result ->
                val boxes = result.textBlocks.flatMap { block ->
                    block.lines.mapNotNull { line ->
                        val text = line.text.trim()
                        // Lines without a bounding box, or with only whitespace, are dropped.
                        val box = line.boundingBox ?: return@mapNotNull null
                        if (text.isEmpty()) return@mapNotNull null
                        // Normalize to [0..1] with 3 decimal places.
                        val cx = Math.rint((box.left + box.right).toDouble() / 2.0 / imgW * 1000) / 1000.0
                        val cy = Math.rint((box.top + box.bottom).toDouble() / 2.0 / imgH * 1000) / 1000.0
                        OcrTextBox(
                            text,
                            cx,
                            cy,
                            (box.width().toDouble() / imgW * 1000).let { Math.rint(it) / 1000.0 },
                            (box.height().toDouble() / imgH * 1000).let { Math.rint(it) / 1000.0 },
                            when {
                                cx < 0.36 -> "left"
                                cx > 0.64 -> "right"
                                else -> "center"
                            },
                        )
                    }
                }
                // Only the first 40 lines are kept, in recognizer order.
                deferred.complete(boxes.take(40))
            }
            .addOnFailureListener { deferred.complete(emptyList()) }
        return withTimeoutOrNull(3_000) { deferred.await() } ?: emptyList()
    }

    // -------------------------------------------------------------------------
    // Image helpers
    // -------------------------------------------------------------------------

    private fun rotateIfNeeded(src: Bitmap, degrees: Int): Bitmap {
        // Maps any integer, including negatives, into 0..359: -90 becomes 270 and 450 becomes 90.
        val normalized = ((degrees % 360) + 360) % 360
        if (normalized == 0) return src
        val matrix = Matrix().apply { postRotate(normalized.toFloat()) }
        // Filtering smooths the rotated pixels. The result is a new bitmap, which capturePhoto
        // compares with the original before recycling it.
        return Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
    }

    /**
     * One fixed path, overwritten by each capturePhoto. Creating the directory here lets the first
     * write succeed.
     */
    private fun getLastFullCaptureFile(): File {
        val dir = File(context.cacheDir, "captures").apply { mkdirs() }
        return File(dir, "last_full.jpg")
    }

    /**
     * Compares canonical paths with a trailing separator, so a sibling folder whose name only
     * starts with captures does not match and the folder itself is excluded. Any error resolving
     * either path rejects the file.
     */
    private fun isInsideCapturesDir(f: File): Boolean {
        val base = runCatching { File(context.cacheDir, "captures").canonicalFile }.getOrNull() ?: return false
        val target = runCatching { f.canonicalFile }.getOrNull() ?: return false
        return target.path.startsWith(base.path + File.separator)
    }

    /**
     * Mean absolute luma difference between this frame and the previous scored frame on 64x64
     * thumbnails, as a fraction of 255 rounded to four places. 0 means identical thumbnails and 1
     * means every pixel flipped between black and white. Returns null when there is no earlier
     * frame. The new thumbnail becomes the baseline either way.
     */
    private fun computeAndStoreMotionScore(src: Bitmap): Double? {
        val thumbSize = 64
        val thumb = Bitmap.createScaledBitmap(src, thumbSize, thumbSize, true)
        return try {
            val pixels = IntArray(thumbSize * thumbSize)
            thumb.getPixels(pixels, 0, thumbSize, 0, 0, thumbSize, thumbSize)
            val luma = ByteArray(pixels.size)
            for (i in pixels.indices) {
                val c = pixels[i]
                val r = (c shr 16) and 0xff
                val g = (c shr 8) and 0xff
                val b = c and 0xff
                // The integer weights 77, 150 and 29 add up to 256, so shifting by 8 gives a
                // weighted average in 0..255 that fits in one byte.
                luma[i] = ((77 * r + 150 * g + 29 * b) shr 8).toByte()
            }
            val old = lastLumaThumb.getAndSet(luma)
            if (old == null || old.size != luma.size) {
                null
            } else {
                var diff = 0L
                for (i in luma.indices) {
                    // Kotlin bytes are signed, so masking with 0xFF restores 0..255 before
                    // subtracting.
                    diff += kotlin.math.abs((luma[i].toInt() and 0xFF) - (old[i].toInt() and 0xFF)).toLong()
                }
                val denom = luma.size.toDouble() * 255.0
                (Math.rint((diff.toDouble() / denom) * 10000.0) / 10000.0)
            }
        } finally {
            // createScaledBitmap returns the source itself when it is already 64x64, so recycling
            // is skipped in that case.
            if (thumb !== src) thumb.recycle()
        }
    }

    /**
     * Fingerprints the frame as a 32x32 luma vector and compares it with stored keyframes. Returns
     * the id to report, the best similarity clamped to 0..1 and rounded to three places (null when
     * no keyframe was compared), and the best-matching keyframe id.
     */
    private fun matchAndStoreKeyframe(src: Bitmap): Triple<String, Double?, String?> {
        val dim = 32
        val thumb = Bitmap.createScaledBitmap(src, dim, dim, true)
        return try {
            val px = IntArray(dim * dim)
            thumb.getPixels(px, 0, dim, 0, 0, dim, dim)
            val v = FloatArray(px.size)
            var mean = 0.0
            for (i in px.indices) {
                val c = px[i]
                val y = (((c shr 16) and 0xff) * 0.299) + (((c shr 8) and 0xff) * 0.587) + ((c and 0xff) * 0.114)
                v[i] = y.toFloat()
                mean += y
            }
            mean /= px.size
            var norm = 0.0
            for (i in v.indices) {
                val z = v[i] - mean.toFloat()
                v[i] = z
                norm += z * z
            }
            // A flat image has almost no variance. Its vector becomes all zeros, so its dot
            // product with any keyframe is 0.
            val invNorm = if (norm > 1e-6) (1.0 / kotlin.math.sqrt(norm)).toFloat() else 0f
            for (i in v.indices) v[i] *= invNorm

            synchronized(keyframeLock) {
                captureCounter += 1
                val idx = captureCounter
                var best = -1.0
                var bestId: String? = null
                keyframes.forEach { kf ->
                    // Ignore immediate neighbors.
                    if ((idx - kf.frameIndex) <= 2) return@forEach
                    var dot = 0.0
                    val kv = kf.normVec
                    // Both vectors are mean-centred with unit length, so the dot product is the
                    // correlation of the two thumbnails.
                    for (i in v.indices) dot += (v[i] * kv[i]).toDouble()
                    if (dot > best) {
                        best = dot
                        bestId = kf.id
                    }
                }
                val revisitScore = if (bestId != null) {
                    Math.rint(best.coerceIn(0.0, 1.0) * 1000.0) / 1000.0
                } else null
                val keyframeId = "kf_${idx}"
                val threshold = 0.82
                // Reuse previous id for strong revisit; otherwise use the new keyframe id.
                val curId = when {
                    revisitScore != null && revisitScore >= threshold && bestId != null -> bestId
                    else -> keyframeId
                }

                // Store current frame unless it's a strong revisit duplicate.
                if (revisitScore == null || revisitScore < threshold) {
                    keyframes.add(VisualKeyframe(id = keyframeId, frameIndex = idx, normVec = v))
                    // The oldest entry is dropped once more than 80 are held, so scenes older than
                    // that are no longer recognized as revisits.
                    if (keyframes.size > 80) {
                        keyframes.removeAt(0)
                    }
                }

                Triple(curId, revisitScore, bestId)
            }
        } finally {
            if (thumb !== src) thumb.recycle()
        }
    }

    /**
     * Keeps the aspect ratio with the long edge set to maxEdge; 4000x3000 with 1024 gives
     * 1024x768. Returns the same object when no scaling is needed, which is why callers compare by
     * reference before recycling.
     */
    private fun scaleDownIfNeeded(src: Bitmap, maxEdge: Int): Bitmap {
        val longEdge = maxOf(src.width, src.height)
        if (longEdge <= maxEdge) return src
        val ratio = maxEdge.toFloat() / longEdge.toFloat()
        val nw = (src.width * ratio).toInt().coerceAtLeast(1)
        val nh = (src.height * ratio).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(src, nw, nh, true)
    }
}
