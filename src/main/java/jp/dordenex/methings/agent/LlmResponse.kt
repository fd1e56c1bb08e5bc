package jp.dordenex.methings.agent

/** LLM response structure. */
data class LlmResponse(
    val text: String,
    val toolCalls: List<ToolCall>,
    val stopReason: String?,
)
