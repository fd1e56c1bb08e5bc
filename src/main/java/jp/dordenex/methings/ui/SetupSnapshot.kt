/*
 * Immutable record of eight setup flags; its getters recompute progress counts from the fields on
 * every read.
 */
package jp.dordenex.methings.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import jp.dordenex.methings.accessibility.AgentAccessibilityService

data class SetupSnapshot(
    val accessibilityReady: Boolean,
    val notificationsReady: Boolean,
    val batteryUnrestricted: Boolean,
    val postNotificationsGranted: Boolean,
    val cameraGranted: Boolean,
    val locationGranted: Boolean,
    val overlayGranted: Boolean,
    val apiKeyConfigured: Boolean
) {
    /**
     * Counts flags that are true, so the result ranges from 0 to totalCount.
     */
    val completedCount: Int
        get() = listOf(
            accessibilityReady,
            notificationsReady,
            batteryUnrestricted,
            postNotificationsGranted,
            cameraGranted,
            locationGranted,
            overlayGranted,
            apiKeyConfigured
        ).count { it }

    /**
     * Hard-coded, so it must be kept equal to the number of flags listed in completedCount.
     */
    val totalCount: Int
        get() = 8

    /**
     * Only accessibility and the API key count as essential; with both false this gives 2.
     */
    val missingEssentialCount: Int
        get() = listOf(
            accessibilityReady,
            apiKeyConfigured
        ).count { !it }

    companion object {
        /** Reads the eight flags as Android reports them now. */
        fun read(context: Context, apiKeyConfigured: Boolean): SetupSnapshot {
            fun granted(permission: String) = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
            val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            return SetupSnapshot(
                accessibilityReady = AgentAccessibilityService.instance != null,
                notificationsReady = context.packageName in NotificationManagerCompat.getEnabledListenerPackages(context),
                batteryUnrestricted = power.isIgnoringBatteryOptimizations(context.packageName),
                postNotificationsGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || granted(Manifest.permission.POST_NOTIFICATIONS),
                cameraGranted = granted(Manifest.permission.CAMERA),
                locationGranted = granted(Manifest.permission.ACCESS_FINE_LOCATION) || granted(Manifest.permission.ACCESS_COARSE_LOCATION),
                overlayGranted = Settings.canDrawOverlays(context),
                apiKeyConfigured = apiKeyConfigured,
            )
        }
    }
}
