/*
 * Runs the camera tools through ToolRegistry on the host's cameras. Host.serve answers the
 * permission dialog while a call is waiting, and HostPermissions.allow decides what the user
 * answers. The single test runs in order: a denied torch call; listing the cameras; cropping
 * before any capture; capturing with the back and front lenses; then cropping, annotating and
 * stitching the saved captures; and finally switching the torch on camera "0". Later steps depend
 * on the captures saved earlier.
 */
package jp.dordenex.methings.device

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.camera2.CameraManager
import android.util.Base64
import com.google.mlkit.common.internal.MlKitInitProvider
import java.io.File
import jp.dordenex.methings.MethingsApp
import jp.dordenex.methings.agent.ToolCall
import jp.dordenex.methings.agent.ToolResult
import jp.dordenex.methings.start.Host
import jp.dordenex.methings.start.HostCameraImage
import jp.dordenex.methings.start.HostCameraSession
import jp.dordenex.methings.start.HostCameras
import jp.dordenex.methings.start.HostPermissions
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowImageReader

/** The camera tools on the host's cameras, the permission dialog answered by the host's user. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostCameraSession::class, ShadowImageReader::class, HostCameraImage::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraToolsTest {
    private val app = RuntimeEnvironment.getApplication() as MethingsApp

    /**
     * Host.serve runs the call while the host handles things such as the permission prompt, so a
     * call that asks for CAMERA does not hang.
     */
    private fun run(name: String, args: String = "{}"): ToolResult =
        Host.serve(app) { app.toolRegistry.execute(ToolCall("c1", name, JSONObject(args))) }

    private fun json(name: String, args: String = "{}") = run(name, args).also { assertFalse(it.text, it.isError) }.text.let(::JSONObject)

    /**
     * Decodes the result's base64 JPEG into a Bitmap. When there is no image, it fails with the
     * result's text so that the error can be seen.
     */
    private fun image(r: ToolResult) =
        Base64.decode(r.imageBase64Jpeg ?: error(r.text), 0).let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    /**
     * Each of the red, green and blue bytes (shifts 16, 8 and 0) must differ by less than 30 from
     * the expected colour, which leaves room for JPEG loss. Alpha is not compared.
     */
    private fun near(expected: Int, actual: Int) =
        listOf(16, 8, 0).all { Math.abs(((expected shr it) and 0xFF) - ((actual shr it) and 0xFF)) < 30 }

    @Test
    fun camerasTakeTheHostsSceneOnceTheUserAllows() {
        // ML Kit's init provider is set up by hand before any tool runs.
        Robolectric.setupContentProvider(MlKitInitProvider::class.java)
        Host.install(app)
        // The host's user refuses the dialog, so the first camera call reports the denial. allow
        // is restored in finally, so later calls get the permission.
        HostPermissions.allow = false
        try {
            assertEquals("CAMERA permission was denied. Grant Camera permission in Setup.",
                JSONObject(run("camera_torch", """{"enabled":true}""").text).getString("error"))
        } finally {
            HostPermissions.allow = true
        }
        // The refusal leaves CAMERA denied. It is granted only at the first capture, as checked
        // below.
        assertEquals(PackageManager.PERMISSION_DENIED, app.checkSelfPermission(Manifest.permission.CAMERA))
        val cams = json("camera_list").getJSONArray("cameras")
        // Each camera is written as lens, max size and flash: the back one has a flash, the front
        // one does not.
        assertEquals("back 4032x3024 true, front 1600x1200 false", List(cams.length()) { cams.getJSONObject(it) }
            .joinToString { "${it["lens"]} ${it["max_width"]}x${it["max_height"]} ${it["has_flash"]}" })
        val box = """{"x":0,"y":0,"w":0.1,"h":0.3}"""
        // Before any capture, a crop reports that there is no photo rather than failing some other
        // way.
        assertEquals("No captured photo available yet. Call camera_capture first.", JSONObject(run("camera_crop", box).text).getString("error"))

        // The back camera sees sky over ground, the front one a wall; both upright in portrait.
        val back = run("camera_capture")
        val b = image(back)
        assertEquals(PackageManager.PERMISSION_GRANTED, app.checkSelfPermission(Manifest.permission.CAMERA))
        // The width is smaller than the height, so the landscape sensor frame was turned upright
        // for portrait.
        assertEquals(listOf(576, 1024), listOf(b.width, b.height))
        assertTrue(near(HostCameras.SKY, b.getPixel(5, 5)) && near(HostCameras.GROUND, b.getPixel(5, b.height - 5)))
        val front = run("camera_capture", """{"lens":"front"}""")
        assertTrue(near(HostCameras.WALL, image(front).getPixel(5, 5)))
        val saved = listOf(back, front).map { JSONObject(it.text).getString("saved_path") }
        // Each capture is saved as a cam_ file under cacheDir/captures, and those files are
        // exactly the two reported paths.
        assertEquals(saved.map { File(it).name }.toSet(), File(app.cacheDir, "captures").list()!!.filter { it.startsWith("cam_") }.toSet())

        // The crop uses the most recent capture, which is the front camera's wall.
        val crop = image(run("camera_crop", box))
        assertTrue(near(HostCameras.WALL, crop.getPixel(crop.width / 2, crop.height / 2)))
        val annotated = image(run("image_annotate", """{"x":0.25,"y":0.25,"w":0.5,"h":0.5,"label":"face"}"""))
        // The box spans 0.25 to 0.75 of the frame, so the point at a quarter of the width and half
        // the height lies on its left edge, drawn in #38BDF8.
        assertTrue(near(Color.parseColor("#38BDF8"), annotated.getPixel(annotated.width / 4, annotated.height / 2)))
        // A path that is not an image is added to the list. The sheet is still built, with the
        // back capture on the left and the front one on the right.
        val sheet = image(run("camera_stitch", JSONObject().put("paths", JSONArray(saved + "/etc/hostname")).toString()))
        assertTrue(near(HostCameras.SKY, sheet.getPixel(sheet.width / 4, sheet.height / 5)))
        assertTrue(near(HostCameras.WALL, sheet.getPixel(sheet.width * 3 / 4, sheet.height / 5)))

        val torch = shadowOf(app.getSystemService(CameraManager::class.java))
        // The torch call reports the id of the camera it used, "0", and the shadow CameraManager
        // shows that camera's torch mode switched on and then off.
        assertEquals("0", json("camera_torch", """{"enabled":true}""").getString("message"))
        assertTrue(torch.getTorchMode("0"))
        json("camera_torch", """{"enabled":false}""")
        assertFalse(torch.getTorchMode("0"))
    }
}
