/*
 * Bridges the camera2 open callbacks to a coroutine. Whichever callback fires first completes the
 * shared deferred with the camera or a failure, and a caller awaits that deferred.
 */
package jp.dordenex.methings.device

import kotlinx.coroutines.CompletableDeferred

/** Completes a deferred with the result of opening the camera. */
class CameraOpenStateCallback(
    private val openDeferred: CompletableDeferred<Result<android.hardware.camera2.CameraDevice>>,
) : android.hardware.camera2.CameraDevice.StateCallback() {
    override fun onOpened(camera: android.hardware.camera2.CameraDevice) {
        openDeferred.complete(Result.success(camera))
    }

    override fun onDisconnected(camera: android.hardware.camera2.CameraDevice) {
        // The camera is closed before failure is reported. If it had already opened, complete
        // returns false and the earlier success stands.
        camera.close()
        openDeferred.complete(Result.failure(IllegalStateException("Camera disconnected")))
    }

    override fun onError(camera: android.hardware.camera2.CameraDevice, error: Int) {
        camera.close()
        openDeferred.complete(Result.failure(IllegalStateException("Camera open error: $error")))
    }
}
