/*
 * Checks that PermissionHelper.ensurePermissions answers true at once when every permission is
 * granted. Otherwise it launches PermissionRequestActivity for only the missing ones, and answers
 * false unless all of them are granted. The call suspends until the activity answers, so it runs
 * on Dispatchers.IO while the test coroutine drives the activity.
 */
package jp.dordenex.methings.device

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PermissionHelperTest {
    @Test
    fun missingPermissionsAreAskedForAndGrantedOnlyAllTogether() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        assertTrue(PermissionHelper.ensurePermissions(app, listOf(Manifest.permission.CAMERA)))

        val wanted = listOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)
        val answer = async(Dispatchers.IO) { PermissionHelper.ensurePermissions(app, wanted) }
        var intent: Intent? = null
        // Poll every 10 ms until the helper has started its activity.
        while (intent == null) { delay(10); intent = shadowOf(app).nextStartedActivity }
        val activity = Robolectric.buildActivity(PermissionRequestActivity::class.java, intent).create().get()
        val asked = shadowOf(activity).lastRequestedPermission
        // CAMERA is already granted, so only the other two are requested.
        assertEquals(wanted.drop(1), asked.requestedPermissions.toList())
        // One grant and one denial: the combined answer is false and the activity finishes.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        assertFalse(answer.await())
        assertTrue(activity.isFinishing)
    }
}
