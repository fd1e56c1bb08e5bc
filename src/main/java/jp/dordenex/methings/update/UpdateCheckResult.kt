/*
 * Pairs the running version with an UpdateManifest and whether an update is available.
 */
package jp.dordenex.methings.update

data class UpdateCheckResult(
    val currentVersionCode: Int,
    val currentVersionName: String,
    val manifest: UpdateManifest,
    val hasUpdate: Boolean
)
