/*
 * Stands in for Bitmap.wrapHardwareBuffer on a screenshot's buffer, which on a phone wraps the GPU's
 * copy of the display: here the bitmap the host drew (HostAccessibility.screenshot). The rest of
 * Bitmap is Robolectric's native one.
 */
package jp.dordenex.methings.start

import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.hardware.HardwareBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNativeBitmap

@Implements(value = Bitmap::class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
class HostBitmapShadow : ShadowNativeBitmap() {
    companion object {
        @JvmStatic
        @Implementation
        fun wrapHardwareBuffer(buffer: HardwareBuffer, colorSpace: ColorSpace?): Bitmap? = HostAccessibility.shot(buffer)
    }
}
