/*
 * Holds the immutable LLM configuration, with a default for every field: provider, API key,
 * endpoint, main and fast model names, system prompt, update server and autonomous mode. Callers
 * change a setting by copying the data class. The one method picks the model for quick requests.
 * It prefers an explicit fastModel, then a flash alias on Google's generative language endpoint,
 * and otherwise the main model.
 */
package jp.dordenex.methings.agent

/**
 * LLM configuration.
 */
data class AgentSettings(
    val provider: LlmProvider = LlmProvider.ANTHROPIC,
    val apiKey: String = "",
    val baseUrl: String = LlmProvider.ANTHROPIC.defaultBaseUrl,
    val model: String = LlmProvider.ANTHROPIC.defaultModel,
    val fastModel: String = "",
    val systemPrompt: String = DEFAULT_SYSTEM_PROMPT,
    val updateServerUrl: String = DEFAULT_UPDATE_SERVER_URL,
    val autonomousMode: Boolean = true
) {
    /**
     * The trim makes a whitespace-only fastModel count as unset, so "  " falls through to the
     * endpoint check, while " m " returns "m".
     */
    fun resolvedFastModel(): String {
        val explicit = fastModel.trim()
        if (explicit.isNotEmpty()) return explicit
        val isGoogle = baseUrl.contains("generativelanguage.googleapis.com", ignoreCase = true)
        // On the Google endpoint with model "gemini-pro", this returns the flash alias. If the
        // model name already contains "flash" in any case, the main model is kept.
        return if (isGoogle && !model.contains("flash", ignoreCase = true)) {
            "gemini-flash-latest"
        } else {
            // Endpoints that are not Google reuse the main model as the fast one.
            model
        }
    }

    companion object {
        const val DEFAULT_UPDATE_SERVER_URL: String = "https://update-server.example"
        /**
         * This is the default for systemPrompt. The lines are joined with newlines and name the
         * tools and usage guidelines given to the model.
         */
        val DEFAULT_SYSTEM_PROMPT: String =
            "You are me.things, an autonomous AI agent inhabiting an Android phone.\n" +
                "You can:\n" +
                "1. Operate the Android OS and other apps (app_list, app_launch, open_url, screen_tree, screen_capture, ui_tap, ui_swipe, ui_scroll, ui_type, ui_global_action, notifications_list).\n" +
                "2. Use Android hardware sensors & camera (camera_list, camera_capture, camera_torch, sensor_list, sensor_read, location_get, tts_speak).\n" +
                "3. Control external USB-connected hardware such as M5Stack / ESP32 / Arduino directly over USB-Serial (serial_*) and MicroPython Raw REPL (mpy_*).\n\n" +
                "Guidelines:\n" +
                "- Act directly using tools to achieve the user's goal rather than giving instructions.\n" +
                "- To operate another app: find its package with app_list, open it with app_launch (or open_url), then inspect screen_tree / screen_capture and interact with ui_tap / ui_scroll / ui_type.\n" +
                "- Use camera_capture to see the physical environment (front/back camera) and sensor_read / location_get for physical state.\n" +
                "- For M5Stack running MicroPython / UIFlow2, open serial at 115200 baud (serial_open) and use mpy_exec / mpy_put_file.\n" +
                "- Use memory_save / memory_delete / memory_list to remember important user facts, preferences, or hardware notes across restarts.\n" +
                "- Keep final replies concise and report what you actually observed or executed."
    }
}
