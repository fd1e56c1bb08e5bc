package jp.dordenex.methings.device

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import com.google.mlkit.common.internal.MlKitInitProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraControllerTest {
    private val cam = CameraController(RuntimeEnvironment.getApplication())

    init {
        // Android creates the manifest's providers at start-up; Robolectric leaves that to the host.
        Robolectric.setupContentProvider(MlKitInitProvider::class.java)
    }

    /** A left half of [left] and a right half of [right]. */
    private fun halves(w: Int, h: Int, left: Int, right: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
        eraseColor(left)
        for (x in w / 2 until w) for (y in 0 until h) setPixel(x, y, right)
    }

    private fun decode(photo: CapturedPhoto) = Base64.decode(photo.jpegBase64, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    private fun near(expected: Int, actual: Int) =
        listOf(16, 8, 0).all { Math.abs(((expected shr it) and 0xFF) - ((actual shr it) and 0xFF)) < 40 }

    @Test
    fun framesAreCroppedAnnotatedAndStitched() = runBlocking {
        assertEquals("No captured photo available yet. Call camera_capture first.",
            cam.cropLastPhoto(0f, 0f, 1f, 1f).exceptionOrNull()?.message)

        val first = cam.processExternalBitmap(halves(2000, 1000, Color.RED, Color.BLUE), runOcr = false).getOrThrow()
        assertEquals(listOf(1024, 512, 2000, 1000), listOf(first.width, first.height, first.fullWidth, first.fullHeight))
        assertNull(first.motionScore)
        val second = cam.processExternalBitmap(halves(800, 800, Color.GREEN, Color.WHITE), runOcr = false).getOrThrow()
        assertTrue(second.motionScore!! > 0.1)

        // The last frame is the green and white one; its right half is white.
        val crop = cam.cropLastPhoto(0.5f, 0f, 0.5f, 1f).getOrThrow()
        assertEquals(listOf(400, 800, 800, 800), listOf(crop.width, crop.height, crop.fullWidth, crop.fullHeight))
        assertTrue(near(Color.WHITE, decode(crop).getPixel(200, 400)))
        assertTrue(crop.ocrTexts.isEmpty())

        val boxes = listOf(CameraController.AnnotationBox(0.25f, 0.25f, 0.5f, 0.5f, ""))
        val annotated = decode(cam.annotateLastPhoto(boxes).getOrThrow())
        assertTrue(near(Color.parseColor("#38BDF8"), annotated.getPixel(200, 400)))
        assertTrue(near(Color.GREEN, annotated.getPixel(100, 400)))

        val sheet = cam.stitchPhotos(listOf(first.savedPath, second.savedPath, "/etc/hostname"), labels = listOf("A", "B")).getOrThrow()
        val img = decode(sheet)
        assertEquals(listOf(sheet.width, sheet.height), listOf(img.width, img.height))
        // Two tiles side by side, the sheet's only sources: red and blue on the left, green and white on the right.
        assertTrue(near(Color.BLUE, img.getPixel(sheet.width / 2 - 40, sheet.height / 2)))
        assertTrue(near(Color.GREEN, img.getPixel(sheet.width / 2 + 40, sheet.height / 2)))
    }
}
