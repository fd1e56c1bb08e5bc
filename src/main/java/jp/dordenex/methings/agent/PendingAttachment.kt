/*
 * Holds one attachment's name, type, size and optional image or text payload.
 */
package jp.dordenex.methings.agent

data class PendingAttachment(
    val name: String,
    val mimeType: String,
    val imageBase64Jpeg: String? = null,
    val textContent: String? = null,
    val sizeBytes: Long = 0,
)
