package jp.dordenex.methings.start

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.ImageReader
import android.util.Size
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.WeakHashMap
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/**
 * The phone's cameras: a back one with flash ("0", sensor turned 90°) and a front one ("1",
 * turned 270°), each looking at a scene the host draws and that moves with the clock. A still
 * capture (HostCameraSession) renders the scene into the reader's frame as a sensor would, turned
 * by its orientation, and keeps it as JPEG for the reader's image (HostCameraImage).
 */
object HostCameras : HostPart {
    /** The back camera's sky and ground, the front camera's wall: the scene's corners. */
    val SKY = Color.rgb(126, 200, 227)
    val GROUND = Color.rgb(91, 140, 58)
    val WALL = Color.rgb(232, 216, 192)

    private const val HAL_PIXEL_FORMAT_BLOB = 0x21
    private val frames = WeakHashMap<ImageReader, ByteArray>()

    override fun install(app: Application) {
        val manager = shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager)
        manager.addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, true, 90,
            listOf(Size(4032, 3024), Size(1920, 1080), Size(1280, 720))))
        manager.addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT, false, 270,
            listOf(Size(1600, 1200), Size(640, 480))))
    }

    private fun characteristics(facing: Int, flash: Boolean, orientation: Int, jpeg: List<Size>) =
        ShadowCameraCharacteristics.newCameraCharacteristics().also { ch ->
            val map = StreamConfigurationMapBuilder.newBuilder()
            jpeg.forEach { map.addOutputSize(HAL_PIXEL_FORMAT_BLOB, it).addOutputSize(it) }
            shadowOf(ch).apply {
                set(CameraCharacteristics.LENS_FACING, facing)
                set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
                set(CameraCharacteristics.SENSOR_ORIENTATION, orientation)
                set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
            }
        }

    /** Exposes one frame of camera [cameraId] into [reader], as JPEG. */
    fun expose(reader: ImageReader, cameraId: String) {
        val front = cameraId == "1"
        val bmp = frame(front, reader.width, reader.height, if (front) 270 else 90, System.currentTimeMillis())
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out)
        bmp.recycle()
        synchronized(frames) { frames[reader] = out.toByteArray() }
    }

    /** The JPEG last exposed into [reader]. */
    fun frameOf(reader: ImageReader): ByteArray = synchronized(frames) { frames[reader] } ?: ByteArray(0)

    /** The scene, upright, drawn into a w x h sensor frame that the app turns by [orientation] to view it. */
    private fun frame(front: Boolean, w: Int, h: Int, orientation: Int, time: Long): Bitmap {
        val turned = orientation % 180 != 0
        val uw = (if (turned) h else w).toFloat()
        val uh = (if (turned) w else h).toFloat()
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.translate(w / 2f, h / 2f)
        c.rotate(-orientation.toFloat())
        c.translate(-uw / 2f, -uh / 2f)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        fun fill(color: Int) = p.apply { this.color = color }
        val clock = SimpleDateFormat("HH:mm:ss").format(Date(time))
        if (front) {
            // A wall and a face that sways from side to side.
            c.drawColor(WALL)
            val x = uw / 2 + sin(time / 1000.0).toFloat() * uw * 0.15f
            c.drawCircle(x, uh * 0.45f, uw * 0.22f, fill(Color.rgb(241, 194, 125)))
            c.drawCircle(x - uw * 0.08f, uh * 0.42f, uw * 0.025f, fill(Color.DKGRAY))
            c.drawCircle(x + uw * 0.08f, uh * 0.42f, uw * 0.025f, fill(Color.DKGRAY))
            c.drawRect(x - uw * 0.07f, uh * 0.52f, x + uw * 0.07f, uh * 0.535f, fill(Color.rgb(160, 60, 60)))
        } else {
            // Sky over ground, the sun, a crate, and a red ball rolling along the horizon.
            c.drawRect(0f, 0f, uw, uh / 2, fill(SKY))
            c.drawRect(0f, uh / 2, uw, uh, fill(GROUND))
            c.drawCircle(uw * 0.75f, uh * 0.15f, uw * 0.07f, fill(Color.YELLOW))
            c.drawRect(uw * 0.15f, uh * 0.6f, uw * 0.45f, uh * 0.75f, fill(Color.rgb(120, 80, 40)))
            val r = uw * 0.08f
            c.drawCircle(((time / 4) % (uw + 2 * r).toLong()) - r, uh / 2, r, fill(Color.RED))
        }
        // A sign with the camera's name and the time.
        c.drawRect(uw * 0.2f, uh * 0.8f, uw * 0.8f, uh * 0.9f, fill(Color.WHITE))
        p.color = Color.BLACK
        p.textSize = uh * 0.04f
        p.textAlign = Paint.Align.CENTER
        c.drawText("${if (front) "FRONT" else "BACK"} $clock", uw / 2, uh * 0.865f, p)
        return bmp
    }
}
