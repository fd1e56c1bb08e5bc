/*
 * Turns a bitmap from outside the camera pipeline into a CapturedPhoto. It saves a full-size JPEG
 * and optionally runs OCR. It then scales the image down and records motion and keyframe data
 * through the controller. If asked, it draws the OCR boxes. Finally it encodes the image, saves it
 * to the cache and Base64-encodes it. Any exception becomes a failed Result, and the input bitmap
 * is always recycled, so callers must not reuse it.
 */
package jp.dordenex.methings.device

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File

suspend fun processExternalBitmap(
    bitmap: Bitmap,
    runOcr: Boolean,
    controller: CameraController,
    maxEdge: Int,
    annotateOcr: Boolean,
    jpegQuality: Int,
    lens: String,
    cameraId: String,
): Result<CapturedPhoto> {
    return runCatching {
        try {
            val srcWidth = bitmap.width
            val srcHeight = bitmap.height
            // Best-effort save of the full-resolution frame; failures are ignored.
            runCatching {
                val jpegOut = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpegOut)
                controller.lastFullCaptureFile.writeBytes(jpegOut.toByteArray())
            }

            val ocrBoxes = if (runOcr) {
                controller.runOcrOnBitmap(bitmap)
            } else {
                emptyList()
            }
            // The requested edge is clamped to 320..1920, so a maxEdge of 4000 becomes 1920 and
            // 100 becomes 320.
            val resizedBitmap = controller.scaleDownIfNeeded(bitmap, maxEdge.coerceIn(320, 1920))
            val motionScore = controller.computeAndStoreMotionScore(resizedBitmap)
            val (matchedKeyframe, keyframeSimilarity, storedKeyframe) = controller.matchAndStoreKeyframe(resizedBitmap)
            val annotatedBitmap = if (annotateOcr && ocrBoxes.isNotEmpty()) {
                controller.drawBoxesOnBitmap(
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

            val dir = File(controller.context.cacheDir, "captures").apply { mkdirs() }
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
                matchedKeyframe,
                keyframeSimilarity,
                storedKeyframe,
            )
        } finally {
            bitmap.recycle()
        }
    }
}
