/*
 * Suspends until JPEG bytes are supplied through the deferred, then returns them.
 */
package jp.dordenex.methings.device

import kotlinx.coroutines.CompletableDeferred

suspend fun awaitRawJpeg(imageDeferred: CompletableDeferred<ByteArray>): ByteArray = imageDeferred.await()
