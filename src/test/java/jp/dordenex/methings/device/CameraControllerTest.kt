/*
 * Feeds bitmaps that do not come from the camera into CameraController.processExternalBitmap, with
 * OCR off. Each frame is scaled down while its full size is also reported. The controller
 * remembers the previous frame, so the second call gets a motion score against the first.
 */
package jp.dordenex.methings.device

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Frames from outside the camera (ARCore's live frame); the camera's own are in CameraToolsTest. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraControllerTest {
    private val cam = CameraController(RuntimeEnvironment.getApplication())

    /**
     * Makes a solid-colour ARGB bitmap of the given size.
     */
    private fun frame(w: Int, h: Int, color: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    @Test
    fun outsideFramesAreScaledAndScoredForMotion() = runBlocking {
        val first = cam.processExternalBitmap(frame(2000, 1000, Color.RED), runOcr = false).getOrThrow()
        // A 2000x1000 frame is scaled so that its longest side is 1024 with the aspect ratio kept,
        // giving 1024x512. fullWidth and fullHeight keep the original 2000x1000.
        assertEquals(listOf(1024, 512, 2000, 1000), listOf(first.width, first.height, first.fullWidth, first.fullHeight))
        // The first frame has nothing to compare with, so its motion score is null.
        assertNull(first.motionScore)
        val second = cam.processExternalBitmap(frame(800, 800, Color.WHITE), runOcr = false).getOrThrow()
        // The second frame differs from the first in size and colour (white after red), so its
        // score is above 0.1.
        assertTrue(second.motionScore!! > 0.1)
    }
}
