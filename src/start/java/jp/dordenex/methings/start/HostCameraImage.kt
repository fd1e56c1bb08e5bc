/*
 * Stands in for the native buffer of an ImageReader's image: its one plane holds the JPEG that
 * HostCameras last exposed into the reader. It extends Robolectric's legacy surface-image shadow,
 * which that ImageReader shadow (ShadowImageReader) expects.
 */
package jp.dordenex.methings.start

import android.media.ImageReader
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(className = "android.media.ImageReader\$SurfaceImage")
class HostCameraImage : ShadowImageReader.ShadowSurfaceImage() {
    @RealObject
    private lateinit var image: Any

    @Implementation
    protected fun nativeCreatePlanes(numPlanes: Int, hardwareBufferFormat: Int, usage: Long): Any {
        val reader = ReflectionHelpers.getField<ImageReader>(image, "this$0")
        val planeClass = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane", false, image.javaClass.classLoader)
        val plane = ReflectionHelpers.callConstructor(planeClass, ClassParameter(image.javaClass, image),
            ClassParameter.from(Int::class.javaPrimitiveType, 0), ClassParameter.from(Int::class.javaPrimitiveType, 0),
            ClassParameter.from(ByteBuffer::class.java, ByteBuffer.wrap(HostCameras.frameOf(reader))))
        return java.lang.reflect.Array.newInstance(planeClass, 1).also { java.lang.reflect.Array.set(it, 0, plane) }
    }
}
