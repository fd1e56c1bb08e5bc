/*
 * Runs one streaming generation while its input is registered in the session cache, so a pending
 * cache write can be tracked alongside it. A pending future exists only when the input carries a
 * descriptor. Generation runs, the write result is checked, and the cache record is removed on
 * every exit.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.common.GenAiException
import com.google.mlkit.genai.common.StreamingCallback
import com.google.mlkit.genai.prompt.GenerateContentResponse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal class StreamingGenerateLambda(
    val request: InferenceRequest,
    val input: RequestInput,
    val cache: SessionCache,
    val callback: StreamingCallback,
) {
    suspend operator fun invoke(scope: CoroutineScope): GenerateContentResponse {
        // A fresh copy serves as the map key, so the same object is removed in the finally block.
        val cachedRequest = InferenceRequest(request.prompt, request.options, request.itemCount)
        val descriptor = input.descriptor
        val pendingFuture = if (descriptor != null) PendingFuture.create() else null
        cache.entries[cachedRequest] = CacheRecord(input, pendingFuture)
        var writeStatus: Deferred<*>? = null
        try {
            writeStatus = pendingFuture?.let { f -> scope.async { AwaitFutureLambda(f).invoke() }.also { it.invokeOnCompletion(FutureCompletionHandler(pendingFuture = f)) } }
            val result = cache.streamGenerate(cachedRequest, callback)
            // A write outcome of false turns a finished result into an error with code -103.
            if (writeStatus != null && !(writeStatus.await() as Boolean)) throw GenAiException("Cache write failed during inference", CacheWriteFailure(result), -103)
            return result
        } finally {
            // A cache write that has not completed is cancelled and its descriptor released
            pendingFuture?.let { if (!it.isDone || it.isCancelled) { it.cancel(false); descriptor?.let { d -> runCatching(d::close) } } }
            cache.entries.remove(cachedRequest)
        }
    }
}
