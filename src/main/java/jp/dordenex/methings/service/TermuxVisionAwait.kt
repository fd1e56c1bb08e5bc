/*
 * Callers suspend until the deferred completes, and a failed deferred rethrows its exception here.
 */
package jp.dordenex.methings.service

import kotlinx.coroutines.CompletableDeferred

// Suspends until the vision check result has been delivered.
internal suspend fun awaitVisionResult(deferred: CompletableDeferred<String>): String {
    return deferred.await()
}
