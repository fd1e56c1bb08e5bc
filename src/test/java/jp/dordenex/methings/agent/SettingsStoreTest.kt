/*
 * Checks SettingsStore, which loads AgentSettings from the "methings_v2_settings"
 * SharedPreferences when it is constructed and writes them back on update. Rebuilding the store
 * stands in for an app restart. Unset or blank preferences fall back to the provider's defaults,
 * and unknown provider ids fall back to Anthropic. AgentSettings.resolvedFastModel chooses the
 * fast model in order: an explicit one, then a flash model for the preset at index 2, then the
 * main model.
 */
package jp.dordenex.methings.agent

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun settingsAreUpdatedAndReadBackAfterARestart() {
        val store = SettingsStore(context)
        val changed = store.settings.value.copy(
            provider = LlmProvider.OPENAI_COMPAT,
            apiKey = " sk-test ",
            baseUrl = "http://127.0.0.1:8080/v1",
            model = "local-model",
            autonomousMode = false,
        )
        store.update(changed)
        // In memory, the store holds exactly the value it was given, including the untrimmed "
        // sk-test ".
        assertEquals(changed, store.settings.value)

        val restarted = SettingsStore(context).settings.value
        assertEquals(LlmProvider.OPENAI_COMPAT, restarted.provider)
        // After reloading, the key comes back trimmed, so trimming happens when saving or loading,
        // not in update.
        assertEquals("sk-test", restarted.apiKey)
        assertEquals("http://127.0.0.1:8080/v1", restarted.baseUrl)
        assertEquals("local-model", restarted.model)
        assertFalse(restarted.autonomousMode)
    }

    @Test
    fun unsetAndBlankValuesFallBackToDefaults() {
        val fresh = SettingsStore(context).settings.value
        // With no stored preferences, the loaded settings equal AgentSettings().
        assertEquals(AgentSettings(), fresh)

        // Preferences are written directly, using the stored provider id "openai" and a
        // whitespace-only update URL.
        context.getSharedPreferences("methings_v2_settings", 0).edit()
            .putString("provider", "openai").putString("update_server_url", "  ").commit()
        val loaded = SettingsStore(context).settings.value
        // The id "openai" maps to OPENAI_COMPAT, and since no base URL or model is stored, that
        // provider's defaults are used.
        assertEquals(LlmProvider.OPENAI_COMPAT.defaultBaseUrl, loaded.baseUrl)
        assertEquals(LlmProvider.OPENAI_COMPAT.defaultModel, loaded.model)
        assertEquals(AgentSettings.DEFAULT_UPDATE_SERVER_URL, loaded.updateServerUrl)
        // An unknown provider id falls back to ANTHROPIC rather than failing.
        assertEquals(LlmProvider.ANTHROPIC, LlmProvider.fromId("gemini"))
    }

    @Test
    fun fastModelPrefersExplicitThenGoogleFlashThenMainModel() {
        val google = AgentSettings(baseUrl = DEFAULT_LLM_PRESETS[2].baseUrl, model = "gemini-3.1-pro-preview")
        // When no fast model is set, this preset swaps the pro model for gemini-flash-latest.
        assertEquals("gemini-flash-latest", google.resolvedFastModel())
        // A main model that is already a flash model is kept as the fast model.
        assertEquals("gemini-flash-lite", google.copy(model = "gemini-flash-lite").resolvedFastModel())
        // An explicit fast model wins and is trimmed.
        assertEquals("fast", google.copy(fastModel = " fast ").resolvedFastModel())
        // On another base URL, a blank fast model falls back to the main model.
        assertEquals("gpt-4.1", AgentSettings(baseUrl = "https://api.openai.com/v1", model = "gpt-4.1", fastModel = "  ").resolvedFastModel())
    }
}
