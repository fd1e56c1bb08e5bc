package jp.dordenex.methings.agent

/**
 * UI-facing chat log entry.
 */
data class ChatEntry(
    val id: Long = System.nanoTime(),
    val role: ChatRole,
    val sender: String? = null,
    val title: String? = null,
    val text: String,
    val imageBase64Jpeg: String? = null,
    val attachmentName: String? = null,
    val slamX: Double? = null,
    val slamY: Double? = null,
    val slamYawDeg: Double? = null,
    val slamKeyframeId: String? = null,
)
