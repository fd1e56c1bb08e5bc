/*
 * Describes one release: its version, APK download URL, SHA-256 checksum, size and notes.
 */
package jp.dordenex.methings.update

data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val sizeBytes: Long,
    val notes: String,
    val publishedAt: String
)
