/*
 * Immutable snapshot of update progress; the defaults give phase "idle" with zero byte counts and
 * percent.
 */
package jp.dordenex.methings.update

data class OtaProgressState(
    val phase: String = "idle",
    val targetVersion: String = "",
    val downloadedBytes: Long = 0,
    val totalBytes: Long = 0,
    val percent: Int = 0,
    val detail: String = "",
    val method: String = "",
    val error: String = ""
)
