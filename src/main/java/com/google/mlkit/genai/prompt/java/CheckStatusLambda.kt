/*
 * Turns a suspend status check on the model from zzao.zza(javaModel) into a
 * CallbackToFutureAdapter result for callers that wait on a future.
 */
package com.google.mlkit.genai.prompt.java

import androidx.concurrent.futures.CallbackToFutureAdapter

// Completes the future with the model status, or with the exception raised while fetching it.
internal class CheckStatusLambda(
    private val completer: CallbackToFutureAdapter.Completer<Any?>,
    private val javaModel: zzao,
) {
    suspend fun execute() {
        try {
            val model = zzao.zza(javaModel)
            val status = model.checkStatus()
            completer.set(status)
        } catch (e: Exception) {
            // Failures from zzao.zza are caught here too, so every Exception fails the future
            // instead of escaping execute.
            completer.setException(e)
        }
    }
}
