/*
 * Combines up to twelve image files into one labelled grid JPEG, saves it under the cache captures
 * folder and also returns it as Base64. Each file is decoded twice: once for bounds to pick a
 * power-of-two sample size, then for the pixels drawn into its tile. Tile size follows the first
 * image's aspect ratio and is fitted so the canvas stays near maxEdge on its longer side. The
 * stitched bitmap is recycled in finally on both success and failure.
 */
package jp.dordenex.methings.device

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.ceil
import kotlin.math.min

suspend fun CameraController.stitchPhotos(
    paths: List<String>,
    columns: Int,
    maxEdge: Int,
    jpegQuality: Int,
    labels: List<String>,
): Result<CapturedPhoto> {
    var stitched: Bitmap? = null
    return try {
        // Paths beyond the twelfth are dropped before checking, and missing paths are skipped, so
        // a label's index follows the original path position rather than the kept position.
        val input = paths
            .take(12)
            .mapIndexedNotNull { index, path ->
                val file = File(path)
                if (!file.exists() || !file.isFile) return@mapIndexedNotNull null
                val label = labels.getOrNull(index)?.takeIf { it.isNotBlank() } ?: "#${index + 1}"
                Pair(file, label)
            }
        if (input.isEmpty()) throw IllegalArgumentException("No valid image files found in paths.")

        val count = input.size
        val cols = when {
            // A requested column count of 1 to 6 is capped at the image count; otherwise the image
            // count decides, e.g. 5 images give 3 columns and 2 rows.
            columns in 1..6 -> min(columns, count)
            count <= 2 -> count
            count <= 4 -> 2
            count <= 6 -> 3
            else -> 4
        }
        val rows = ceil(count.toDouble() / cols).toInt()

        val firstBounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(input.first().first.absolutePath, firstBounds)
        val imgW0 = firstBounds.outWidth.coerceAtLeast(1)
        val imgH0 = firstBounds.outHeight.coerceAtLeast(1)
        // Only the first image sets the aspect ratio; the other images are stretched into tiles of
        // that shape.
        val aspect = imgW0.toFloat() / imgH0.toFloat()

        val targetMax = maxEdge.coerceIn(640, 2048)
        val margin = 6
        // Width is fitted first: with targetMax 2048 and 3 columns, tiles are (2048 - 24) / 3 =
        // 674 wide; if the rows then exceed targetMax, height is refitted and width is derived
        // from it. The 120 px floors can push the canvas past targetMax.
        var tileW = ((targetMax - (cols + 1) * margin) / cols).coerceAtLeast(120)
        var tileH = (tileW / aspect).toInt().coerceAtLeast(120)
        val totalHeightFromWidth = rows * tileH + (rows + 1) * margin
        if (totalHeightFromWidth > targetMax) {
            tileH = ((targetMax - (rows + 1) * margin) / rows).coerceAtLeast(120)
            tileW = (tileH * aspect).toInt().coerceAtLeast(120)
        }

        val canvasW = cols * tileW + (cols + 1) * margin
        val canvasH = rows * tileH + (rows + 1) * margin
        stitched = Bitmap.createBitmap(canvasW, canvasH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(stitched)
        canvas.drawColor(Color.parseColor("#0B0E14"))

        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#334155")
            style = Paint.Style.STROKE
            strokeWidth = 2f
        }
        val labelBg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(215, 9, 11, 15)
            style = Paint.Style.FILL
        }
        val labelText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#38BDF8")
            textSize = (tileW / 8.5f).coerceIn(18f, 34f)
            isFakeBoldText = true
        }

        input.forEachIndexed { idx, item ->
            val file = item.first
            val label = item.second
            val col = idx % cols
            val row = idx / cols
            // Tiles fill row by row, with a margin before the first tile and after each one.
            val left = margin + col * (tileW + margin)
            val top = margin + row * (tileH + margin)
            val dst = RectF(left.toFloat(), top.toFloat(), (left + tileW).toFloat(), (top + tileH).toFloat())

            val decodeOptions = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(file.absolutePath, decodeOptions)
            // Largest power-of-two downsample that still covers the tile
            var sample = 1
            // Example: a 4000x3000 file for 674x505 tiles keeps doubling while the halved size
            // still covers the tile: 2000x1500 and 1000x750 pass, 500 fails, giving sample 4.
            while ((decodeOptions.outWidth / (sample * 2)) >= tileW && (decodeOptions.outHeight / (sample * 2)) >= tileH) {
                sample *= 2
            }
            val loadOptions = BitmapFactory.Options().apply { inSampleSize = sample }
            val tile = BitmapFactory.decodeFile(file.absolutePath, loadOptions)
            // An undecodable file leaves its tile showing the background, but the border and label
            // are still drawn.
            if (tile != null) {
                try {
                    canvas.drawBitmap(tile, null, dst, null)
                } finally {
                    // Recycled right after drawing, so only one decoded source bitmap is held at a
                    // time.
                    tile.recycle()
                }
            }
            canvas.drawRect(dst, stroke)
            val w = labelText.measureText(label) + 14f
            // The label box is text size plus 14 px tall, and the baseline sits 8 px above its
            // bottom edge.
            val labelRect = RectF(
                left + 4f,
                top + 4f,
                left + 4f + w,
                top + labelText.textSize + 14f
            )
            canvas.drawRoundRect(labelRect, 6f, 6f, labelBg)
            canvas.drawText(label, left + 11f, top + labelText.textSize + 6f, labelText)
        }

        val out = ByteArrayOutputStream()
        // Quality is clamped to 50–95 whatever the caller asks for.
        val quality = jpegQuality.coerceIn(50, 95)
        stitched.compress(Bitmap.CompressFormat.JPEG, quality, out)
        val bytes = out.toByteArray()

        val capturesDir = File(context.cacheDir, "captures").apply { mkdirs() }
        val outFile = File(capturesDir, "stitch_${System.currentTimeMillis()}.jpg")
        outFile.writeBytes(bytes)
        // The file and the Base64 string come from the same byte buffer, so they hold identical
        // data.
        val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)

        Result.success(
            CapturedPhoto(
                cameraId = "stitch",
                facing = "stitch",
                widthPx = canvasW,
                heightPx = canvasH,
                outWidthPx = canvasW,
                outHeightPx = canvasH,
                imageB64Jpeg = b64,
                savedPath = outFile.absolutePath,
            )
        )
    } catch (t: Throwable) {
        Result.failure(t)
    } finally {
        // The bitmap has already been compressed into bytes by this point, so the returned result
        // never refers to it.
        stitched?.recycle()
    }
}
