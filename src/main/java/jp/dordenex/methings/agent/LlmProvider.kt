/*
 * Supported LLM backends, each with a stable string id, a display name, and a default base URL and
 * model.
 */
package jp.dordenex.methings.agent

enum class LlmProvider(
    val id: String, 
    val displayName: String,
    val defaultBaseUrl: String,
    val defaultModel: String
) {
    ANTHROPIC(
        "anthropic",
        "Anthropic (Claude)",
        "https://api.anthropic.com",
        "claude-sonnet-4-20250514"
    ),
    OPENAI_COMPAT(
        "openai",
        "OpenAI-Compatible (OpenAI / Gemini / Local)",
        "https://api.openai.com/v1",
        "gpt-4.1"
    ),
    ;

    companion object {
        /**
         * Unknown or null ids fall back to ANTHROPIC, so fromId("gemini") returns ANTHROPIC rather
         * than failing.
         */
        fun fromId(id: String?): LlmProvider = entries.firstOrNull { it.id == id } ?: ANTHROPIC
    }
}
