/*
 * Named pairing of a provider with a specific base URL and model.
 */
package jp.dordenex.methings.agent

data class LlmPreset(val label: String, val provider: LlmProvider, val baseUrl: String, val model: String)
