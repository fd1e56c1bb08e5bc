/*
 * Lists the supported CLI harnesses, each with a short id, a display label and a Japanese
 * subtitle. CliUpdateInfo refers to them by enum value.
 */
package jp.dordenex.methings.service

/**
 * Represents an available LLM CLI harness.
 *
 * @param id       Short identifier.
 * @param displayName  Human-readable label.
 * @param subtitle     Short description.
 */
enum class CliHarness(val id: String, val displayName: String, val subtitle: String) {
    ANTIGRAVITY("agy", "Antigravity CLI (agy)", "Google 公式バイナリ・最速導入"),
    CLAUDE("claude", "Claude Code (claude)", "Anthropic CLI・Node 22 自動導入"),
    CODEX("codex", "OpenAI Codex (codex)", "OpenAI CLI・Node 22 自動導入"),
}
