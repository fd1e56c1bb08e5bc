/*
 * Runs AppUpdater against local UpdateServer instances that serve a version manifest and a sample
 * APK, and compares them with the app's versionCode. checkForUpdate accepts either the server's
 * base URL or the manifest URL itself. downloadApk is expected to keep a file only when its
 * SHA-256 matches the manifest.
 */
package jp.dordenex.methings.update

import android.app.Application
import android.content.Intent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.UpdateServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppUpdaterTest {
    private val updater = AppUpdater(RuntimeEnvironment.getApplication())

    @Test
    fun checkComparesVersionCodesAndReportsAnUnreachableServer() = runBlocking {
        // The app's manifest says versionCode 1.
        val newer = UpdateServer(2, "0.2").start()
        val same = UpdateServer(1, "0.1").start()
        try {
            val found = updater.checkForUpdate(newer.url).getOrThrow()
            assertTrue(found.hasUpdate)
            assertEquals(1, found.currentVersionCode)
            // apkUrl is expected to be resolved against the server's base URL.
            assertEquals(newer.url + "app.apk", found.manifest.apkUrl)
            assertFalse(updater.checkForUpdate(same.url + "latest.json").getOrThrow().hasUpdate)
        } finally {
            newer.stop()
            same.stop()
        }
        // Once the server is stopped, the same URL gives a failed Result rather than a thrown
        // exception.
        assertTrue(updater.checkForUpdate(newer.url).isFailure)
    }

    @Test
    fun downloadKeepsOnlyAFileWithTheManifestChecksum() = runBlocking {
        val server = UpdateServer(2, "0.2").start()
        try {
            val manifest = updater.checkForUpdate(server.url).getOrThrow().manifest
            val percents = mutableListOf<Int>()
            val file = updater.downloadApk(manifest) { percents += it }.getOrThrow()
            assertArrayEquals(UpdateServer.sampleApk("0.2"), file.readBytes())
            assertEquals(100, percents.last())
            // The install intent is expected to carry a content URI and grant read permission on
            // it.
            val install = updater.createInstallIntent(file)
            assertEquals("content", install.data!!.scheme)
            assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

            // With a changed sha256, the download is refused and the file kept earlier for this
            // manifest is expected to be gone.
            val refused = updater.downloadApk(manifest.copy(sha256 = "0".repeat(64))) {}
            assertTrue(refused.exceptionOrNull()!!.message!!.startsWith("SHA-256 mismatch"))
            assertFalse(file.exists())
        } finally {
            server.stop()
        }
    }
}
