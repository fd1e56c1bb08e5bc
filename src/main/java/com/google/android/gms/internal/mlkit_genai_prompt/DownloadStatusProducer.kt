/*
 * Runs a download block on a shared session inside a channel producer, turning any failure into a
 * DownloadFailed status and closing the channel with the exception. Non-GenAi errors are wrapped
 * with error code 0.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.common.DownloadStatus
import com.google.mlkit.genai.common.GenAiException
import kotlinx.coroutines.channels.ProducerScope

internal suspend inline fun ProducerScope<DownloadStatus>.DownloadStatusProducer(
  crossinline block: suspend (zzaco) -> Unit,
  sharedDownloadSession: zzaco,
) {
  try {
    block(sharedDownloadSession)
  } catch (e: GenAiException) {
    trySend(DownloadStatus.DownloadFailed(e))
    close(e)
  } catch (e: Throwable) {
    val genAiException = GenAiException(e.message ?: "Unknown error", e, 0)
    trySend(DownloadStatus.DownloadFailed(genAiException))
    close(genAiException)
  }
}
