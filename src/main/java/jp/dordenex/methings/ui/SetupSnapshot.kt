/*
 * Immutable record of eight setup flags; its getters recompute progress counts from the fields on
 * every read.
 */
package jp.dordenex.methings.ui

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
}
