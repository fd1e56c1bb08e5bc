/*
 * Wraps a suspend generateContent call on a plain text prompt so that a CallbackToFutureAdapter
 * completer receives its outcome.
 */
package com.google.mlkit.genai.prompt.java

import androidx.concurrent.futures.CallbackToFutureAdapter

// Completes the future with the content generated from a text prompt, or with the failure.
internal class GenerateTextLambda(
    private val completer: CallbackToFutureAdapter.Completer<Any?>,
    private val javaModel: zzao,
    private val text: String,
) {
    suspend fun execute() {
        try {
            val model = zzao.zza(javaModel)
            // Uses the String overload of generateContent, so no GenerateContentRequest is built
            // here.
            val result = model.generateContent(text)
            completer.set(result)
        } catch (e: Exception) {
            completer.setException(e)
        }
    }
}
