package jp.dordenex.methings.agent

import java.util.UUID

/**
 * A chat session: its UI entries, conversation messages and CLI session ids.
 */
data class ChatSessionData(
    val id: String = UUID.randomUUID().toString().take(8),
    val title: String = "New Chat",
    val updatedAtMs: Long = System.currentTimeMillis(),
    val entries: List<ChatEntry> = emptyList(),
    val messages: List<ConversationMessage> = emptyList(),
    val cliSessionIds: Map<String, String> = emptyMap(),
)
