/*
 * Starts ArCoreSlamEngine, wrapped around a MiniSlamEngine, twice: once without the CAMERA
 * permission and once with it. Both starts return a failed Result. The second failure must also be
 * mirrored in liveState, which records the error and shows the engine as not running.
 */
package jp.dordenex.methings.device

import android.Manifest
import android.app.Application
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ArCoreSlamEngineTest {
    @Test
    fun startReportsArcoreUnavailable() {
        val context = RuntimeEnvironment.getApplication()
        // The wrapped MiniSlamEngine keeps its state in slam_map_state.json in filesDir.
        val ar = ArCoreSlamEngine(context, MiniSlamEngine(0.12, File(context.filesDir, "slam_map_state.json")))
        val denied = runBlocking { ar.start(resetMap = true) }
        // Without the permission, start fails with this message before any ARCore check is made.
        assertEquals("CAMERA permission not granted", denied.exceptionOrNull()?.message)

        // The permission is granted through Robolectric's shadow of the application.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        val r = runBlocking { ar.start(resetMap = true) }
        val msg = r.exceptionOrNull()?.message ?: ""
        assertTrue(msg, msg.startsWith("ARCore unavailable"))
        assertFalse(ar.isRunning())
        // The same failure message is published in liveState.error.
        assertEquals(msg, ar.liveState.value.error)
        assertFalse(ar.liveState.value.running)
    }
}
