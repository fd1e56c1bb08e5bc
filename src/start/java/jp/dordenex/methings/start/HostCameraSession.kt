/*
 * Stands in for the camera hardware behind a capture session: Robolectric's session shadow
 * delivers nothing for capture(), so this one exposes a frame of the host's scene (HostCameras)
 * into each of the request's target surfaces that belongs to an ImageReader, on the given handler.
 * The capture callback is not called.
 */
package jp.dordenex.methings.start

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.hardware.camera2.impl.CameraDeviceImpl
import android.media.ImageReader
import android.os.Handler
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.util.ReflectionHelpers

@Implements(value = CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class HostCameraSession : ShadowCameraCaptureSessionImpl() {
    @RealObject
    private lateinit var session: CameraCaptureSessionImpl

    @Implementation
    override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        val cameraId = ReflectionHelpers.getField<CameraDeviceImpl>(session, "mDeviceImpl").id
        for (surface in request.targets) {
            // Robolectric's ImageReader shadow gives each reader a surface of its own inner class.
            val shadow = runCatching { ReflectionHelpers.getField<Any>(surface, "this$0") }.getOrNull() ?: continue
            val reader = ReflectionHelpers.getField<Any>(shadow, "imageReader") as? ImageReader ?: continue
            val expose = Runnable {
                HostCameras.expose(reader, cameraId)
                surface.unlockCanvasAndPost(surface.lockCanvas(null))
            }
            if (handler != null) handler.post(expose) else expose.run()
        }
        return 1
    }
}
