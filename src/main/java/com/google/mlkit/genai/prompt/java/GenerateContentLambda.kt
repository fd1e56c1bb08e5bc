/*
 * Runs a suspend generateContent call with a prepared GenerateContentRequest and reports its
 * outcome through a CallbackToFutureAdapter completer, so future-based callers can use it.
 */
package com.google.mlkit.genai.prompt.java

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.mlkit.genai.prompt.GenerateContentRequest

// Completes the future with the generated content, or with the exception raised while generating it.
internal class GenerateContentLambda(
    private val completer: CallbackToFutureAdapter.Completer<Any?>,
    private val javaModel: zzao,
    private val request: GenerateContentRequest,
) {
    suspend fun execute() {
        try {
            val model = zzao.zza(javaModel)
            val result = model.generateContent(request)
            completer.set(result)
        } catch (e: Exception) {
            // Any Exception, including one from resolving the model with zzao.zza, fails the
            // future instead of leaving it pending.
            completer.setException(e)
        }
    }
}
