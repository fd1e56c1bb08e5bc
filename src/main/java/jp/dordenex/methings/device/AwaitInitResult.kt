/*
 * Suspends until the start signal completes and returns its Result unchanged.
 */
package jp.dordenex.methings.device

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitInitResult(startSignal: CompletableDeferred<Result<Unit>>): Result<Unit> {
    return startSignal.await()
}
