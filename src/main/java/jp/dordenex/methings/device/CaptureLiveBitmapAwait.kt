/*
 * Suspends until the deferred bitmap capture completes, returning its success or failure Result.
 */
package jp.dordenex.methings.device

import android.graphics.Bitmap
import kotlinx.coroutines.CompletableDeferred

internal suspend fun captureLiveBitmapAwait(deferred: CompletableDeferred<Result<Bitmap>>): Result<Bitmap> =
    deferred.await()
