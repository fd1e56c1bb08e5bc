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
            updateServerUrl = prefs.getString("update_server_url", "https://update-server.example")?.ifBlank { null } ?: "https://update-server.example",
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
