/*
 * Closed set of conversation turn kinds, so a when expression over them can be exhaustive.
 */
package jp.dordenex.methings.agent

/** A message in the agent's conversation history. */
sealed class ConversationMessage {
    data class User(val text: String, val imageBase64Jpeg: String? = null) : ConversationMessage()
    /**
     * toolCalls defaults to empty for a plain text reply.
     */
    data class Assistant(val text: String, val toolCalls: List<ToolCall> = emptyList()) : ConversationMessage()
    data class ToolResults(val results: List<ToolResult>) : ConversationMessage()
}
