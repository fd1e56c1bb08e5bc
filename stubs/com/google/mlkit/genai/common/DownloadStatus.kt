// Stand-in for ML Kit GenAI's DownloadStatus: the steps the stand-in on-device model's download flow emits.
package com.google.mlkit.genai.common

sealed class DownloadStatus {
    class DownloadStarted(val bytesToDownload: Long) : DownloadStatus()
    class DownloadProgress(val totalBytesDownloaded: Long) : DownloadStatus()
    object DownloadCompleted : DownloadStatus()
    class DownloadFailed(val e: Exception) : DownloadStatus()
}
