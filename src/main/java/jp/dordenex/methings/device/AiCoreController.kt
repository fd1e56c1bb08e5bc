/*
 * Wraps the ML Kit GenAI Prompt client so callers can check model availability, start a model
 * download and run text or image-plus-text inference, each returning a JSONObject. Availability
 * and download progress live in volatile fields shared by refreshStatus, getStatusJson and the
 * download coroutine. getStatusJson answers from those fields at once and only launches
 * refreshStatus in the background when they are stale. startDownload updates the same fields from
 * a collected progress flow, and generate checks availability itself before each request.
 */
package jp.dordenex.methings.device

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.mlkit.genai.common.DownloadStatus
import com.google.mlkit.genai.prompt.Generation
import com.google.mlkit.genai.prompt.GenerativeModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * AiCoreController — wraps ML Kit GenAI Prompt API (Gemini Nano) for on-device inference.
 *
 * All heavy work runs on [Dispatchers.IO]; callers receive JSON results via suspend functions
 * called from a coroutine.
 */
class AiCoreController {

    /**
     * SupervisorJob keeps one failed background launch from cancelling the scope, so later
     * refreshes and downloads can still start.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Guards lazy creation of the model client.
    private val lock = Any()
    private var model: GenerativeModel? = null
    /**
     * Creates the client on first use under the lock, so callers racing on different IO threads
     * all receive the same instance.
     */
    private fun getModel(): GenerativeModel {
        synchronized(lock) {
            if (model == null) model = Generation.getClient()
            return model!!
        }
    }

    // In-memory status cache
    @Volatile private var cachedStatus: String = "UNKNOWN"
    @Volatile private var cachedStatusCode: Int = -1  // status code from checkStatus(), -1 before the first check
    @Volatile private var downloadedBytes: Long = 0
    @Volatile private var totalDownloadBytes: Long = 0
    /**
     * While true, startDownload returns early and getStatusJson skips its timed refresh.
     */
    @Volatile private var downloading: Boolean = false
    @Volatile private var lastError: String = ""
    @Volatile private var lastCheckMs: Long = 0

    // ── Status ──────────────────────────────────────────────────────────────

    private fun statusName(code: Int): String = when (code) {
        3 -> "AVAILABLE"
        1 -> "DOWNLOADABLE"
        2 -> "DOWNLOADING"
        0 -> "UNAVAILABLE"
        else -> "UNKNOWN($code)"
    }

    /** Calls checkStatus() on the IO dispatcher, updates the cache and returns the status JSON. */
    suspend fun refreshStatus(): JSONObject = withContext(Dispatchers.IO) {
        try {
            val code = getModel().checkStatus()
            cachedStatusCode = code
            cachedStatus = statusName(code)
            lastCheckMs = System.currentTimeMillis()
            // Clear stale error once AICore reports available
            if (code == 3) { downloading = false; lastError = "" }
        } catch (t: Throwable) {
            // Any failure of checkStatus counts as code 0, so available and downloadable both
            // report false and the message surfaces as "error".
            cachedStatusCode = 0
            cachedStatus = "UNAVAILABLE"
            lastCheckMs = System.currentTimeMillis()
            lastError = t.message ?: t.javaClass.simpleName
        }
        // lastCheckMs was just set and cachedStatus is no longer exactly "UNKNOWN" (the fallback
        // name is "UNKNOWN(n)"), so this call does not launch another refresh.
        getStatusJson()
    }

    /** Returns the cached status immediately and kicks off a background refresh if stale. */
    fun getStatusJson(): JSONObject {
        val now = System.currentTimeMillis()
        // Refreshes on the very first call, and afterwards only when no download is running and
        // more than 30 s have passed, e.g. last check at 0 ms and now 31_000 ms.
        val shouldRefresh = cachedStatus == "UNKNOWN" ||
                (!downloading && now - lastCheckMs > 30_000)
        if (shouldRefresh) {
            // Stamping the time before launching stops repeated polls inside the same window from
            // each starting a refresh.
            lastCheckMs = now
            scope.launch { refreshStatus() }
        }
        val avail = cachedStatusCode == 3
        val dl = cachedStatusCode == 1
        // Either the local flag or a checkStatus code of 2 counts as downloading. With code 1 and
        // the flag set, "status" reads "DOWNLOADING" although cachedStatus may say otherwise.
        val isDownloading = downloading || cachedStatusCode == 2
        // Report "DOWNLOADING" while a download is in progress unless the model is already available.
        val effectiveStatus = if (isDownloading && !avail) "DOWNLOADING" else cachedStatus
        return JSONObject().apply {
            put("status", effectiveStatus)
            put("available", avail)
            put("downloadable", dl)
            put("downloading", isDownloading)
            put("downloaded_bytes", downloadedBytes)
            put("total_download_bytes", totalDownloadBytes)
            put("model", "gemini-nano-aicore")
            // Include the last error when there is one
            if (lastError.isNotBlank()) put("error", lastError)
        }
    }

    // ── Download ─────────────────────────────────────────────────────────────

    fun startDownload(): JSONObject {
        // A second call while a download runs only reports progress, so one flow collection is
        // active at a time.
        if (downloading) return getStatusJson()
        downloading = true
        downloadedBytes = 0
        totalDownloadBytes = 0
        lastError = ""
        // cachedStatusCode is left as is, so "available" stays tied to the last check until the
        // flow reports completion.
        cachedStatus = "DOWNLOADING"

        scope.launch {
            try {
                // collect suspends until the download flow ends, updating the shared byte counters
                // as each status arrives.
                getModel().download().collect { status ->
                    when (status) {
                        is DownloadStatus.DownloadStarted -> {
                            totalDownloadBytes = status.bytesToDownload
                        }
                        is DownloadStatus.DownloadProgress -> {
                            downloadedBytes = status.totalBytesDownloaded
                        }
                        is DownloadStatus.DownloadCompleted -> {
                            downloading = false
                            cachedStatusCode = 3
                            cachedStatus = "AVAILABLE"
                            lastError = ""
                        }
                        is DownloadStatus.DownloadFailed -> {
                            downloading = false
                            lastError = status.e.message ?: status.e.javaClass.simpleName
                            // Re-reads the real availability after a failure; refreshStatus keeps
                            // lastError because the code is not 3.
                            refreshStatus()
                        }
                    }
                }
            } catch (t: Throwable) {
                downloading = false
                lastError = t.message ?: t.javaClass.simpleName
                refreshStatus()
            }
        }
        return getStatusJson()
    }

    // ── Inference ────────────────────────────────────────────────────────────

    suspend fun generate(prompt: String, imagePath: String? = null, temperature: Float? = null, maxOutputTokens: Int? = null): JSONObject = withContext(Dispatchers.IO) {
        val out = JSONObject()
        try {
            // Check availability before every inference.
            val code = getModel().checkStatus()
            if (code != 3) {
                out.put("ok", false)
                out.put("error", "gemini_nano_not_available")
                out.put("status", statusName(code))
                // Returns from withContext with the partly filled result instead of throwing.
                return@withContext out
            }
            val response = if (imagePath != null) {
                val file = File(imagePath)
                if (!file.exists()) {
                    out.put("ok", false)
                    out.put("error", "image_not_found: $imagePath")
                    return@withContext out
                }
                // Caps the longer edge at 1024 pixels before the bitmap goes to the model.
                val bitmap = loadScaledBitmap(file, 1024)
                if (bitmap == null) {
                    out.put("ok", false)
                    out.put("error", "image_decode_failed: $imagePath")
                    return@withContext out
                }
                // Build request directly via TextPart + ImagePart, image part first.
                val image = com.google.mlkit.genai.prompt.ImagePart(bitmap)
                val text = com.google.mlkit.genai.prompt.TextPart(prompt)
                // A configured request is built only when an option is given, so omitted options
                // keep the client's defaults.
                if (temperature != null || maxOutputTokens != null) {
                    val cfg = com.google.mlkit.genai.prompt.generateContentRequest(image, text) {
                        if (temperature != null) this.temperature = temperature
                        if (maxOutputTokens != null) this.maxOutputTokens = maxOutputTokens
                    }
                    getModel().generateContent(cfg)
                } else {
                    getModel().generateContent(com.google.mlkit.genai.prompt.generateContentRequest(image, text) {})
                }
            } else {
                if (temperature != null || maxOutputTokens != null) {
                    val cfg = com.google.mlkit.genai.prompt.generateContentRequest(
                        com.google.mlkit.genai.prompt.TextPart(prompt)
                    ) {
                        if (temperature != null) this.temperature = temperature
                        if (maxOutputTokens != null) this.maxOutputTokens = maxOutputTokens
                    }
                    getModel().generateContent(cfg)
                } else {
                    // With no image and no options, the plain String overload is used.
                    getModel().generateContent(prompt)
                }
            }
            // response is the result of generateContent; a null text becomes an empty string
            // with "ok" still true.
            val text = response.text ?: ""
            out.put("ok", true)
            out.put("text", text)
            out.put("model", "gemini-nano-aicore")
        } catch (t: Throwable) {
            out.put("ok", false)
            out.put("error", t.message ?: t.javaClass.simpleName)
        }
        out
    }

    /**
     * First reads only the bounds to pick a power-of-two sample size, then decodes and scales
     * exactly so the longer edge is at most maxEdge. It returns null when the bounds or the pixel
     * decode fail.
     */
    private fun loadScaledBitmap(file: File, maxEdge: Int): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, opts)
        val w = opts.outWidth
        val h = opts.outHeight
        if (w <= 0 || h <= 0) return null
        var sampleSize = 1
        // Subsamples only while an edge exceeds twice maxEdge, e.g. 5000x3000 at 1024: 5000 > 2048
        // gives 2, 2500 > 2048 gives 4, and 1250 stops it.
        while (w / sampleSize > maxEdge * 2 || h / sampleSize > maxEdge * 2) sampleSize *= 2
        val decOpts = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        val raw = BitmapFactory.decodeFile(file.absolutePath, decOpts) ?: return null
        val curMax = maxOf(raw.width, raw.height)
        // In the example the decode is about 1250x750, so scale 0.8192 gives 1024x614. An image
        // already within the cap is returned undecimated.
        if (curMax <= maxEdge) return raw
        val scale = maxEdge.toFloat() / curMax
        val scaled = Bitmap.createScaledBitmap(
            raw,
            (raw.width * scale).toInt().coerceAtLeast(1),
            (raw.height * scale).toInt().coerceAtLeast(1),
            true,
        )
        // Recycles the intermediate bitmap only when createScaledBitmap returned a different
        // object, so the result itself is never recycled.
        if (scaled !== raw) raw.recycle()
        return scaled
    }
}
