/*
 * Suspends until the wrapped future finishes and returns its result; cancelling the caller cancels
 * the future.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.common.util.concurrent.ListenableFuture

import kotlinx.coroutines.guava.await

class AwaitFutureLambda(val future: ListenableFuture<*>) {
    suspend fun invoke(): Any? {
        return future.await()
    }
}
