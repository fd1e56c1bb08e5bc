/*
 * Turns capture-session configuration callbacks into one Result on a deferred that a coroutine
 * awaits; only the first completion takes effect.
 */
package jp.dordenex.methings.device

import android.hardware.camera2.CameraCaptureSession
import kotlinx.coroutines.CompletableDeferred

/** Completes a deferred with the result of configuring the capture session. */
class CameraSessionStateCallback(
    private val sessionDeferred: CompletableDeferred<Result<CameraCaptureSession>>,
) : CameraCaptureSession.StateCallback() {
    override fun onConfigured(session: CameraCaptureSession) {
        sessionDeferred.complete(Result.success(session))
    }

    override fun onConfigureFailed(session: CameraCaptureSession) {
        // The session is not closed here; the failure carries no session object.
        sessionDeferred.complete(Result.failure(IllegalStateException("Camera session configure failed")))
    }
}
