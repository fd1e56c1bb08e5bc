/*
 * Suspends until the open callback completes the deferred, then returns its success or failure
 * Result unchanged.
 */
package jp.dordenex.methings.device

import kotlinx.coroutines.CompletableDeferred

suspend fun awaitCameraOpen(
    openDeferred: CompletableDeferred<Result<android.hardware.camera2.CameraDevice>>,
): Result<android.hardware.camera2.CameraDevice> = openDeferred.await()
