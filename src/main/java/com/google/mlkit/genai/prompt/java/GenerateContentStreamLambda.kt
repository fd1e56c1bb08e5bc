/*
 * Passes a GenerateContentRequest and a StreamingCallback to the suspend generateContent call on
 * the model from zzao.zza(javaModel), then reports the outcome through a CallbackToFutureAdapter
 * completer.
 */
package com.google.mlkit.genai.prompt.java

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.mlkit.genai.common.StreamingCallback
import com.google.mlkit.genai.prompt.GenerateContentRequest

// Streams generated content to the callback and completes the future with the final result or failure.
internal class GenerateContentStreamLambda(
    private val completer: CallbackToFutureAdapter.Completer<Any?>,
    private val javaModel: zzao,
    private val request: GenerateContentRequest,
    private val callback: StreamingCallback,
) {
    suspend fun execute() {
        try {
            val model = zzao.zza(javaModel)
            // The callback goes straight to generateContent, and the future is set only after that
            // call returns.
            val result = model.generateContent(request, callback)
            completer.set(result)
        } catch (e: Exception) {
            completer.setException(e)
        }
    }
}
