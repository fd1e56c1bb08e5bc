/*
 * Suspends the caller until a Guava ListenableFuture completes, returning its value untyped.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.guava.await

/**
 * Awaits a [ListenableFuture] using Kotlin coroutines.
 *
 * @return The result of the future.
 */
internal suspend fun awaitFuture(future: ListenableFuture<out Any?>): Any? {
  // A failed future rethrows its exception here.
  return future.await()
}
