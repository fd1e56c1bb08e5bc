/*
 * Holds one camera's lens, flash support, orientation and largest output size.
 */
package jp.dordenex.methings.device

data class CameraSummary(
    val id: String,
    val lens: String,
    val hasFlash: Boolean,
    val sensorOrientation: Int,
    val maxWidth: Int,
    val maxHeight: Int,
)
