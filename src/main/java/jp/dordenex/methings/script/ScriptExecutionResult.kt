/*
 * Carries the outcome of one script run: a success flag, the return value, logs and call counts.
 */
package jp.dordenex.methings.script

data class ScriptExecutionResult(
    val ok: Boolean,
    val returnValue: String,
    val logs: List<String>,
    val toolCallsCount: Int,
    val aiCallbacksCount: Int,
    val lastImageBase64Jpeg: String? = null,
    val error: String? = null
)
