/*
 * Bridges the suspending warmup to a CallbackToFutureAdapter future.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import androidx.concurrent.futures.CallbackToFutureAdapter

/**
 * Warms up the model and completes the completer with the outcome.
 */
internal suspend fun warmupWithCompleter(
    model: GenerativeModelImpl,
    completer: CallbackToFutureAdapter.Completer<Void?>,
) {
    // Exactly one completer call happens: success sets null, and any Exception fails the future
    // instead of propagating.
    try {
        model.warmup()
        completer.set(null)
    } catch (e: Exception) {
        completer.setException(e)
    }
}
