/*
 * Runs one model download. It wraps the shared atomic progress counter, the total size and the
 * optional listener into a ProgressCallback, which the downloader gets along with the listener.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.common.DownloadCallback
import java.util.concurrent.atomic.AtomicInteger

class DownloadJob(
    private val downloader: ModelDownloader,
    private val request: AsyncInferenceClient,
    private val progressListener: DownloadCallback?,
    private val progressState: AtomicInteger,
    private val totalSize: Int
) {
    suspend fun run() {
        // A fresh callback is built on each run, but progressState is the caller's shared counter,
        // so its value carries over between runs.
        val progressCallback = ProgressCallback(
            progressState,
            totalSize,
            progressListener
        )
        // The fourth parameter keeps its default value.
        downloader.downloadModel(request, progressListener, false, progressCallback = progressCallback)
    }
}
