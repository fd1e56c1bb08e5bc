/*
 * Keeps agent settings in shared preferences and mirrors them in a StateFlow for observers.
 * Preferences are read only once, when the store is built. Every later change must go through
 * update, which writes the preferences and then pushes the value to the flow.
 */
package jp.dordenex.methings.agent

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Settings persistence using SharedPreferences with StateFlow exposure.
 */
class SettingsStore(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("methings_v2_settings", Context.MODE_PRIVATE)

    /**
     * load() runs during construction and reads prefs, so prefs must stay declared above this
     * line.
     */
    private val _settings = MutableStateFlow(load())
    val settings: StateFlow<AgentSettings> = _settings.asStateFlow()

    /**
     * An unset base URL or model falls back to the chosen provider's defaults. A blank update
     * server URL is replaced by the built-in default, while other strings keep blanks as stored.
     * Autonomous mode is on unless it has been saved as off.
     */
    private fun load(): AgentSettings {
        val providerId = prefs.getString("provider", null)
        val provider = LlmProvider.fromId(providerId)
        return AgentSettings(
            provider = provider,
            apiKey = prefs.getString("api_key", "") ?: "",
            baseUrl = prefs.getString("base_url", provider.defaultBaseUrl) ?: provider.defaultBaseUrl,
            model = prefs.getString("model", provider.defaultModel) ?: provider.defaultModel,
            fastModel = prefs.getString("fast_model", "") ?: "",
            systemPrompt = prefs.getString("system_prompt", AgentSettings.DEFAULT_SYSTEM_PROMPT)
                ?: AgentSettings.DEFAULT_SYSTEM_PROMPT,
            updateServerUrl = prefs.getString("update_server_url", AgentSettings.DEFAULT_UPDATE_SERVER_URL)?.ifBlank { null } ?: AgentSettings.DEFAULT_UPDATE_SERVER_URL,
            autonomousMode = prefs.getBoolean("autonomous_mode", true),
        )
    }

    /**
     * Every string except the system prompt is trimmed before storing, but the flow receives
     * newSettings exactly as passed. Its values may therefore hold whitespace that load() would
     * not return after a restart. apply() makes the preference write asynchronous.
     */
    fun update(newSettings: AgentSettings) {
        prefs.edit()
            .putString("provider", newSettings.provider.id)
            .putString("api_key", newSettings.apiKey.trim())
            .putString("base_url", newSettings.baseUrl.trim())
            .putString("model", newSettings.model.trim())
            .putString("fast_model", newSettings.fastModel.trim())
            .putString("system_prompt", newSettings.systemPrompt)
            .putString("update_server_url", newSettings.updateServerUrl.trim())
            .putBoolean("autonomous_mode", newSettings.autonomousMode)
            .apply()
        _settings.value = newSettings
    }
}

/**
 * Defines the built-in list of LLM presets. Each preset pairs a display label with a provider
 * kind, a base URL and a model identifier.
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
