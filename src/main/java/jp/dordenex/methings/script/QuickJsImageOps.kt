/*
 * Runs named image operations on files for a script API and returns each result as JSON text.
 * dispatch parses the arguments and picks one op. Analysis ops (info, find_color, diff,
 * histogram_sim) decode a downsampled copy, read its pixels into an int array and reduce them to
 * numbers. Image-producing ops (crop, resize, draw) decode at full size, build a new bitmap and
 * hand it to saveJpeg, which writes the file and may pass base64 bytes to onImageProduced. Every
 * bitmap an op decodes is recycled in a finally block before it returns.
 */
package jp.dordenex.methings.script

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Image ops for the QuickJS img.* API, backed by Android's Bitmap/Canvas.
 *
 * Analysis ops return normalized 0..1 coordinates (cx, cy, bbox) plus a coarse zone
 * and run on a downsampled bitmap. Ops that produce an image save it as JPEG and may
 * publish it through onImageProduced as base64.
 */
class QuickJsImageOps(
    private val cacheDir: File,
    private val onImageProduced: (String) -> Unit = {},
) {
    // A getter, so the captures folder is rebuilt from cacheDir and mkdirs runs on every access,
    // recreating the folder if it has been deleted.
    private val outDir: File get() = File(cacheDir, "captures").also { it.mkdirs() }

    /** Runs the named op with JSON args and returns the JSON result as a string. */
    fun dispatch(op: String, argsJson: String): String {
        // Blank args become an empty object, so ops that need a key such as path fail in getString
        // with a JSONException rather than here.
        val a = if (argsJson.isBlank()) JSONObject() else JSONObject(argsJson)
        // An op name not in this list throws IllegalArgumentException instead of returning an
        // error object.
        return when (op) {
            "info" -> opInfo(a).toString()
            "crop" -> opCrop(a).toString()
            "resize" -> opResize(a).toString()
            "find_color" -> opFindColor(a).toString()
            "diff" -> opDiff(a).toString()
            "histogram_sim" -> opHistogramSim(a).toString()
            "draw" -> opDraw(a).toString()
            else -> throw IllegalArgumentException("Unknown img op: $op")
        }
    }

    // ── Helpers ─────────────────────────────────────────────────────────────
    private fun decodeDownsampled(path: String, maxDim: Int = 320): Bitmap {
        val f = File(path)
        require(f.exists()) { "Image file not found: $path" }
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        var sample = 1
        // The first decode only reads the header dimensions, so the sample size can be chosen
        // without allocating pixels.
        val longest = max(bounds.outWidth, bounds.outHeight)
        // Doubles the sample size while halving again would still leave the longest side at least
        // maxDim. For example, 4000 px with maxDim 320 stops at 8, giving about 500 px, so the
        // result stays between maxDim and twice maxDim for inputs larger than that.
        while (longest / (sample * 2) >= maxDim) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeFile(path, opts) ?: error("Failed to decode image: $path")
    }

    private fun decodeFull(path: String): Bitmap {
        val f = File(path)
        require(f.exists()) { "Image file not found: $path" }
        return BitmapFactory.decodeFile(path) ?: error("Failed to decode image: $path")
    }

    /** Save a bitmap as JPEG, optionally publish it to the chat, return the file. */
    private fun saveJpeg(bmp: Bitmap, outPath: String?, quality: Int = 88, publishToChat: Boolean = true): File {
        // A caller-supplied out path gets its parent folders created. Otherwise the name comes
        // from the current millisecond inside the captures folder.
        val target = if (!outPath.isNullOrBlank()) File(outPath).also { it.parentFile?.mkdirs() }
        else File(outDir, "img_${System.currentTimeMillis()}.jpg")
        val bytes = ByteArrayOutputStream().also {
            // Quality is clamped to 50..98 whatever the caller passes. The bytes are kept in
            // memory so the same buffer is both written to disk and encoded for the callback.
            bmp.compress(Bitmap.CompressFormat.JPEG, quality.coerceIn(50, 98), it)
        }.toByteArray()
        FileOutputStream(target).use { it.write(bytes) }
        if (publishToChat) {
            // NO_WRAP keeps the base64 text on a single line with no line breaks.
            onImageProduced(Base64.encodeToString(bytes, Base64.NO_WRAP))
        }
        return target
    }

    // ── Ops ─────────────────────────────────────────────────────────────────
    private fun opInfo(a: JSONObject): JSONObject {
        val path = a.getString("path")
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Reads the original dimensions for the reported width and height, while every statistic
        // below comes from the 240 px downsample.
        BitmapFactory.decodeFile(path, bounds)
        val b = decodeDownsampled(path, 240)
        try {
            val w = b.width; val h = b.height
            val px = IntArray(w * h).also { b.getPixels(it, 0, w, 0, 0, w, h) }
            var r = 0.0; var g = 0.0; var bl = 0.0
            val lum = DoubleArray(w * h)
            for (i in px.indices) {
                val c = px[i]; val cr = Color.red(c); val cg = Color.green(c); val cb = Color.blue(c)
                r += cr; g += cg; bl += cb
                // Luma uses the 0.299/0.587/0.114 weights on 0..255 channels, so each value lies
                // in 0..255.
                lum[i] = 0.299 * cr + 0.587 * cg + 0.114 * cb
            }
            // Coerced to at least 1 so a zero-pixel bitmap cannot divide by zero.
            val n = px.size.coerceAtLeast(1)
            // Mean luma divided by 255, so brightness lies in 0..1.
            val br = (0.299 * (r / n) + 0.587 * (g / n) + 0.114 * (bl / n)) / 255.0
            // Sharpness is the variance of the Laplacian over the luma plane.
            var lapSum = 0.0; var lapSq = 0.0; var lapN = 0
            // Only interior pixels are visited because the kernel reads all four neighbours. An
            // image under 3 px in either dimension yields no samples and a sharpness of 0.
            for (y in 1 until h - 1) for (x in 1 until w - 1) {
                val i = y * w + x
                val lap = 4 * lum[i] - lum[i - 1] - lum[i + 1] - lum[i - w] - lum[i + w]
                lapSum += lap; lapSq += lap * lap; lapN++
            }
            // Variance computed as mean of squares minus squared mean. Because it is measured on
            // the downsample, values are comparable only between images of similar source size.
            val sharp = if (lapN > 0) { val m = lapSum / lapN; (lapSq / lapN) - m * m } else 0.0
            return JSONObject()
                .put("path", path)
                .put("width", bounds.outWidth)
                .put("height", bounds.outHeight)
                .put("brightness", round3(br))
                .put("sharpness", round1(sharp))
                .put("mean_r", round1(r / n)).put("mean_g", round1(g / n)).put("mean_b", round1(bl / n))
        } finally { b.recycle() }
    }

    private fun opCrop(a: JSONObject): JSONObject {
        val path = a.getString("path")
        val b = decodeFull(path)
        try {
            val bw = b.width; val bh = b.height
            val rx = a.optDouble("x", 0.0); val ry = a.optDouble("y", 0.0)
            val rw = a.optDouble("w", 1.0); val rh = a.optDouble("h", 1.0)
            // If all four values are at most 1, they are all taken as fractions of the image. A
            // single value above 1 switches all four to pixels.
            val norm = rx <= 1.0 && ry <= 1.0 && rw <= 1.0 && rh <= 1.0
            // x of 0.25 on an 800 px width becomes 200. The origin is clamped so at least one
            // column remains.
            val x = (if (norm) (rx * bw).toInt() else rx.toInt()).coerceIn(0, bw - 1)
            val y = (if (norm) (ry * bh).toInt() else ry.toInt()).coerceIn(0, bh - 1)
            // Width is clamped to 1..bw-x, so the crop never runs past the right edge.
            val w = (if (norm) (rw * bw).toInt() else rw.toInt()).coerceIn(1, bw - x)
            val h = (if (norm) (rh * bh).toInt() else rh.toInt()).coerceIn(1, bh - y)
            // createBitmap can hand back the source bitmap itself when the region covers it, which
            // is why the finally below compares identity before recycling.
            val cropped = Bitmap.createBitmap(b, x, y, w, h)
            try {
                val saved = saveJpeg(cropped, a.optString("out").ifBlank { null }, publishToChat = a.optBoolean("show", true))
                return JSONObject().put("path", saved.absolutePath).put("width", cropped.width).put("height", cropped.height)
            } finally { if (cropped !== b) cropped.recycle() }
        } finally { b.recycle() }
    }

    private fun opResize(a: JSONObject): JSONObject {
        val path = a.getString("path")
        // For example, a 4000x3000 image with the default 640 gives a scale of 0.16 and an output
        // of 640x480.
        val maxEdge = a.optInt("max_edge", 640).coerceIn(32, 2048)
        val b = decodeFull(path)
        try {
            val bw = b.width; val bh = b.height
            // Capped at 1.0, so the default size never enlarges an image smaller than maxEdge.
            val scale = minOf(1.0, maxEdge.toDouble() / maxOf(bw, bh))
            // An explicit width or height replaces the computed one independently and is clamped
            // to 16..2048, so aspect ratio is kept only when neither is given.
            val w = a.optInt("width", max(1, (bw * scale).toInt())).coerceIn(16, 2048)
            val h = a.optInt("height", max(1, (bh * scale).toInt())).coerceIn(16, 2048)
            val resized = Bitmap.createScaledBitmap(b, w, h, true)
            try {
                // Unlike crop and draw, resize does not publish its result unless show is set.
                val saved = saveJpeg(resized, a.optString("out").ifBlank { null }, publishToChat = a.optBoolean("show", false))
                return JSONObject().put("path", saved.absolutePath).put("width", resized.width).put("height", resized.height)
            } finally { if (resized !== b) resized.recycle() }
        } finally { b.recycle() }
    }

    private fun opFindColor(a: JSONObject): JSONObject {
        val path = a.getString("path")
        // Hue is in degrees 0..360, while saturation and value limits are fractions 0..1 as
        // colorToHSV produces them.
        val hMin = a.optDouble("h_min", 0.0).toFloat()
        val hMax = a.optDouble("h_max", 360.0).toFloat()
        val sMin = a.optDouble("s_min", 0.35).toFloat()
        val vMin = a.optDouble("v_min", 0.2).toFloat()
        val vMax = a.optDouble("v_max", 1.0).toFloat()
        // At least 1, so found can never be true with zero matching pixels.
        val minPixels = a.optInt("min_pixels", 25).coerceAtLeast(1)
        val b = decodeDownsampled(path, 240)
        try {
            val w = b.width; val h = b.height
            val px = IntArray(w * h).also { b.getPixels(it, 0, w, 0, 0, w, h) }
            val hsv = FloatArray(3)
            var count = 0; var sumX = 0.0; var sumY = 0.0
            // Bounds start inverted so the first match sets them. They are only reported when
            // found is true.
            var minX = w; var maxX = 0; var minY = h; var maxY = 0
            for (y in 0 until h) {
                val row = y * w
                for (x in 0 until w) {
                    Color.colorToHSV(px[row + x], hsv)
                    val hue = hsv[0]; val sat = hsv[1]; val v = hsv[2]
                    // A hue range with hMin > hMax wraps around 360.
                    val hueOk = if (hMin <= hMax) hue in hMin..hMax else (hue >= hMin || hue <= hMax)
                    if (hueOk && sat >= sMin && v in vMin..vMax) {
                        count++; sumX += x; sumY += y
                        if (x < minX) minX = x
                        if (x > maxX) maxX = x
                        if (y < minY) minY = y
                        if (y > maxY) maxY = y
                    }
                }
            }
            val found = count >= minPixels
            val total = (w * h).coerceAtLeast(1)
            val ratio = count.toDouble() / total.toDouble()
            // The centroid is divided by the downsampled size, so it is a 0..1 fraction. With no
            // matches it falls back to the middle, 0.5.
            val cx = if (count > 0) (sumX / count) / w else 0.5
            val cy = if (count > 0) (sumY / count) / h else 0.5
            // Zones split the width at 0.36 and 0.64. A centroid from fewer than minPixels matches
            // still reports none.
            val zone = when {
                !found -> "none"
                cx < 0.36 -> "left"
                cx > 0.64 -> "right"
                else -> "center"
            }
            return JSONObject().apply {
                put("found", found)
                put("pixel_count", count)
                put("ratio", round4(ratio))
                put("cx", round3(cx)); put("cy", round3(cy))
                put("zone", zone)
                if (found) put("bbox", JSONObject()
                    .put("x", round3(minX.toDouble() / w)).put("y", round3(minY.toDouble() / h))
                    .put("w", round3((maxX - minX + 1).toDouble() / w)).put("h", round3((maxY - minY + 1).toDouble() / h)))
            }
        } finally { b.recycle() }
    }

    private fun opDiff(a: JSONObject): JSONObject {
        val pathA = a.getString("path_a"); val pathB = a.getString("path_b")
        // Threshold applies to the per-pixel mean channel difference in 0..255 and is clamped to
        // 5..200.
        val threshold = a.optInt("threshold", 28).coerceIn(5, 200)
        val bA = decodeDownsampled(pathA, 160); val bB = decodeDownsampled(pathB, 160)
        try {
            // Both images are brought to the smaller common size, so images with different aspect
            // ratios are stretched before comparison.
            val w = min(bA.width, bB.width); val h = min(bA.height, bB.height)
            // Nearest-neighbour scaling (filter false). The original is reused when its size
            // already matches, hence the identity checks before recycling.
            val sA = if (bA.width == w && bA.height == h) bA else Bitmap.createScaledBitmap(bA, w, h, false)
            val sB = if (bB.width == w && bB.height == h) bB else Bitmap.createScaledBitmap(bB, w, h, false)
            try {
                val pa = IntArray(w * h); val pb = IntArray(w * h)
                sA.getPixels(pa, 0, w, 0, 0, w, h); sB.getPixels(pb, 0, w, 0, 0, w, h)
                var changed = 0; var sumX = 0.0; var sumY = 0.0
                for (y in 0 until h) {
                    val row = y * w
                    for (x in 0 until w) {
                        val ca = pa[row + x]; val cb = pb[row + x]
                        // Integer division, so a difference of 30, 30 and 26 averages to 28 and
                        // just meets the default threshold.
                        val d = (abs(Color.red(ca) - Color.red(cb)) + abs(Color.green(ca) - Color.green(cb)) + abs(Color.blue(ca) - Color.blue(cb))) / 3
                        if (d >= threshold) { changed++; sumX += x; sumY += y }
                    }
                }
                val total = (w * h).coerceAtLeast(1)
                val ratio = changed.toDouble() / total.toDouble()
                val cx = if (changed > 0) (sumX / changed) / w else 0.5
                val cy = if (changed > 0) (sumY / changed) / h else 0.5
                // Unlike find_color, any single changed pixel yields a left, right or center zone.
                val zone = when { changed == 0 -> "none"; cx < 0.36 -> "left"; cx > 0.64 -> "right"; else -> "center" }
                return JSONObject().put("changed_pixels", changed).put("changed_ratio", round4(ratio))
                    .put("cx", round3(cx)).put("cy", round3(cy)).put("zone", zone)
            } finally {
                if (sA !== bA) sA.recycle(); if (sB !== bB) sB.recycle()
            }
        } finally { bA.recycle(); bB.recycle() }
    }

    private fun opHistogramSim(a: JSONObject): JSONObject {
        val hA = computeHsvHistogram(a.getString("path_a"))
        val hB = computeHsvHistogram(a.getString("path_b"))
        // Cosine similarity of the two histograms.
        var dot = 0.0; var nA = 0.0; var nB = 0.0
        // Raw counts are used, and cosine similarity ignores overall scale, so images with
        // different pixel counts still compare by distribution.
        for (i in hA.indices) { dot += hA[i] * hB[i]; nA += hA[i] * hA[i]; nB += hB[i] * hB[i] }
        // All bins are non-negative, so similarity falls in 0..1. If either histogram is empty, it
        // is 0.
        val sim = if (nA > 0.0 && nB > 0.0) dot / (sqrt(nA) * sqrt(nB)) else 0.0
        return JSONObject().put("similarity", round4(sim))
    }

    /** 12 hue bins of 30 degrees times 4 saturation bins. */
    private fun computeHsvHistogram(path: String): DoubleArray {
        val b = decodeDownsampled(path, 160)
        try {
            val w = b.width; val h = b.height
            val px = IntArray(w * h).also { b.getPixels(it, 0, w, 0, 0, w, h) }
            // Laid out as hue bin times 4 plus saturation bin, giving 48 bins in total.
            val hist = DoubleArray(12 * 4)
            val hsv = FloatArray(3)
            for (c in px) {
                Color.colorToHSV(c, hsv)
                // A hue of exactly 360 would give 12, so it is clamped into the last bin.
                // Likewise, saturation 1.0 lands in bin 3.
                val hb = (hsv[0] / 30f).toInt().coerceIn(0, 11)
                val sb = (hsv[1] * 4f).toInt().coerceIn(0, 3)
                hist[hb * 4 + sb]++
            }
            return hist
        } finally { b.recycle() }
    }

    private fun opDraw(a: JSONObject): JSONObject {
        val fromPath = a.optString("path", "").trim()
        val b = if (fromPath.isNotEmpty()) {
            // The copy makes a mutable ARGB_8888 bitmap, because a Canvas cannot draw into the
            // bitmap that decodeFile returns.
            decodeFull(fromPath).copy(Bitmap.Config.ARGB_8888, true)
        } else {
            val w = a.optInt("width", 640).coerceIn(64, 1600)
            val h = a.optInt("height", 480).coerceIn(64, 1600)
            // An unparsable bg string falls back to black instead of failing the op.
            val bg = runCatching { Color.parseColor(a.optString("bg", "#0E0E10")) }.getOrDefault(Color.BLACK)
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(bg) }
        }
        try {
            val canvas = Canvas(b)
            val w = b.width.toFloat(); val h = b.height.toFloat()
            val shapes = a.optJSONArray("shapes") ?: JSONArray()
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            // One Paint is reused for every shape, so each iteration resets color, stroke and
            // style before drawing.
            for (i in 0 until shapes.length()) {
                // Entries that are not objects are skipped. An unknown type sets up the paint but
                // draws nothing.
                val s = shapes.optJSONObject(i) ?: continue
                val type = s.optString("type", "rect")
                val col = runCatching { Color.parseColor(s.optString("color", "#22D3EE")) }.getOrDefault(Color.CYAN)
                paint.color = col
                paint.strokeWidth = s.optDouble("stroke", 3.0).toFloat()
                paint.style = if (s.optBoolean("fill", false)) Paint.Style.FILL else Paint.Style.STROKE
                when (type) {
                    "rect" -> {
                        val x = scaleX(w, s.optDouble("x", 0.0)); val y = scaleY(h, s.optDouble("y", 0.0))
                        // Width and height go through the same fraction-or-pixel rule as the
                        // origin, so 0.1 means a tenth of the canvas.
                        val rw = scaleX(w, s.optDouble("w", 0.1)); val rh = scaleY(h, s.optDouble("h", 0.1))
                        canvas.drawRect(RectF(x, y, x + rw, y + rh), paint)
                    }
                    "circle" -> canvas.drawCircle(
                        scaleX(w, s.optDouble("cx", 0.5)), scaleY(h, s.optDouble("cy", 0.5)),
                        s.optDouble("r", 12.0).toFloat(), paint,
                    )
                    "line" -> canvas.drawLine(
                        scaleX(w, s.optDouble("x1", 0.0)), scaleY(h, s.optDouble("y1", 0.0)),
                        scaleX(w, s.optDouble("x2", 1.0)), scaleY(h, s.optDouble("y2", 1.0)), paint,
                    )
                    "text" -> {
                        // Text is always filled, overriding the fill flag, and the y coordinate is
                        // the text baseline.
                        paint.style = Paint.Style.FILL
                        paint.textSize = s.optDouble("size", 24.0).toFloat()
                        canvas.drawText(s.optString("text", ""),
                            scaleX(w, s.optDouble("x", 0.05)), scaleY(h, s.optDouble("y", 0.1)), paint)
                    }
                }
            }
            // The result is saved from the drawn bitmap, and by default it is published.
            val saved = saveJpeg(b, a.optString("out").ifBlank { null }, publishToChat = a.optBoolean("show", true))
            return JSONObject().put("path", saved.absolutePath).put("width", b.width).put("height", b.height)
        } finally { b.recycle() }
    }

    /** Draw coords: a value in 0..1 is a fraction of the dimension; anything else is absolute px. */
    private fun scaleX(w: Float, v: Double): Float = if (v in 0.0..1.0) (v * w).toFloat() else v.toFloat()
    // The check is inclusive, so 1.0 means the full dimension while 2.0 means 2 px. A pixel
    // coordinate of 0 or 1 therefore cannot be expressed.
    private fun scaleY(h: Float, v: Double): Float = if (v in 0.0..1.0) (v * h).toFloat() else v.toFloat()

    // kotlin.math.round sends exact halves to the even neighbour.
    private fun round1(v: Double) = kotlin.math.round(v * 10) / 10.0
    private fun round3(v: Double) = kotlin.math.round(v * 1000) / 1000.0
    private fun round4(v: Double) = kotlin.math.round(v * 10000) / 10000.0
}
