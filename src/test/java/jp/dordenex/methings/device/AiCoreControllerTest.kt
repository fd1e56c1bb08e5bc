/*
 * Takes AiCoreController through its whole lifecycle. First the model is only downloadable and
 * generate refuses to run. After startDownload, the test polls getStatusJson until the model is
 * available, checks the byte counters, then prompts with text and with an image file path. The
 * reply text shows how the prompt was normalised and how the image was read.
 */
package jp.dordenex.methings.device

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AiCoreControllerTest {
    @Test
    fun modelIsDownloadedThenAnswersTextAndImagePrompts() = runBlocking {
        val ai = AiCoreController()
        // Before any download the status is DOWNLOADABLE, and generate returns an error object
        // rather than throwing.
        assertEquals("DOWNLOADABLE", ai.refreshStatus().getString("status"))
        assertEquals("gemini_nano_not_available", ai.generate("hello").getString("error"))

        assertTrue(ai.startDownload().getBoolean("downloading"))
        // Polls every 20 ms and gives up after 5 s with a timeout exception.
        val done = withTimeout(5_000) {
            while (!ai.getStatusJson().getBoolean("available")) delay(20)
            ai.getStatusJson()
        }
        assertEquals("AVAILABLE", done.getString("status"))
        assertTrue(done.getLong("total_download_bytes") > 0)
        // When the download is complete, downloaded_bytes equals the non-zero total.
        assertEquals(done.getLong("total_download_bytes"), done.getLong("downloaded_bytes"))

        val answer = ai.generate("Name three   colours")
        // Runs of spaces collapse to single spaces, and the word count is 3.
        assertEquals("Your 3-word prompt: Name three colours", answer.getString("text"))

        val png = File(RuntimeEnvironment.getApplication().cacheDir, "red.png")
        // Writes a solid red 40x20 PNG to the cache dir for the image prompt.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
            .compress(Bitmap.CompressFormat.PNG, 100, png.outputStream())
        val seen = ai.generate("What is this?", png.path, temperature = 0.2f)
        // The image is described on a line of its own after the text answer, with its size and
        // mean colour #FF0000.
        assertTrue(seen.getString("text"), seen.getString("text").endsWith("\nThe image is 40x20 with mean colour #FF0000"))
        // A missing image path gives an error that names the path.
        assertEquals("image_not_found: /nope.png", ai.generate("x", "/nope.png").getString("error"))
    }
}
