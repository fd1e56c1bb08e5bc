package jp.dordenex.methings.start

import android.app.Application
import android.content.pm.PackageManager
import java.util.Collections
import java.util.WeakHashMap
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.PermissionsRequest

/**
 * The system's permission dialog and the user's tap on it. Each permission request an activity
 * of the app makes (PermissionRequestActivity's, MainActivity's for POST_NOTIFICATIONS) is
 * answered once: Allow grants the permissions, Deny leaves them ungranted, and the activity gets
 * onRequestPermissionsResult. A dialog activity that finishes on the answer is then destroyed.
 */
object HostPermissions : HostPart {
    /** What the user taps: true for Allow, false for Deny. */
    @Volatile var allow = true

    private val answered = Collections.newSetFromMap(WeakHashMap<PermissionsRequest, Boolean>())

    override fun turn(app: Application) {
        for (controller in Host.activities.toList()) {
            val activity = controller.get()
            val request = shadowOf(activity).lastRequestedPermission ?: continue
            if (!answered.add(request) || activity.isDestroyed) continue
            val perms = request.requestedPermissions
            if (allow) shadowOf(app).grantPermissions(*perms)
            val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            activity.onRequestPermissionsResult(request.requestCode, perms, IntArray(perms.size) { result })
            if (activity.isFinishing) controller.pause().stop().destroy()
        }
    }
}
