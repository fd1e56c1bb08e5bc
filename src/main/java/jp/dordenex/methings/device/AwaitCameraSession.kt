/*
 * Suspends until the session callback completes the deferred, then returns the configured session
 * or the failure as a Result.
 */
package jp.dordenex.methings.device

import android.hardware.camera2.CameraCaptureSession
import kotlinx.coroutines.CompletableDeferred

suspend fun awaitCameraSession(
    sessionDeferred: CompletableDeferred<Result<CameraCaptureSession>>,
): Result<CameraCaptureSession> = sessionDeferred.await()
