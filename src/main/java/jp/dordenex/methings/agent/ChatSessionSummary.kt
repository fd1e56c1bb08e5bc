/*
 * Listing row for a chat session: title, last update time and message count.
 */
package jp.dordenex.methings.agent

data class ChatSessionSummary(
    val id: String,
    val title: String,
    val updatedAtMs: Long,
    val messageCount: Int
)
