/*
 * Tool output keyed by its call id, with an optional base64 JPEG image and an error flag.
 */
package jp.dordenex.methings.agent

data class ToolResult(
    val toolCallId: String,
    val toolName: String,
    val text: String,
    val imageBase64Jpeg: String? = null,
    val isError: Boolean = false,
)
