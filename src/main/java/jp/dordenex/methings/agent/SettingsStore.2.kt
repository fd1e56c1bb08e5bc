/*
 * Defines the built-in list of LLM presets. Each preset pairs a display label with a provider
 * kind, a base URL and a model identifier.
 */
package jp.dordenex.methings.agent

/**
 * Entries keep the order written. All but the first use OPENAI_COMPAT, and several share one base
 * URL while differing only in model.
 */
val DEFAULT_LLM_PRESETS = listOf(
    LlmPreset("Claude Sonnet", LlmProvider.ANTHROPIC, "https://api.anthropic.com", "claude-sonnet-4-20250514"),
    LlmPreset("OpenAI GPT-4.1", LlmProvider.OPENAI_COMPAT, "https://api.openai.com/v1", "gpt-4.1"),
    LlmPreset("Gemini 3.1 Pro", LlmProvider.OPENAI_COMPAT, "https://generativelanguage.googleapis.com/v1beta/openai", "gemini-3.1-pro-preview"),
    LlmPreset("Gemini Flash", LlmProvider.OPENAI_COMPAT, "https://generativelanguage.googleapis.com/v1beta/openai", "gemini-flash-latest"),
    LlmPreset("Gemini 3.5 Lite", LlmProvider.OPENAI_COMPAT, "https://generativelanguage.googleapis.com/v1beta/openai", "gemini-3.5-flash-lite"),
    LlmPreset("OpenRouter", LlmProvider.OPENAI_COMPAT, "https://openrouter.ai/api/v1", "anthropic/claude-sonnet-4"),
)
