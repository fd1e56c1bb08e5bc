/*
 * Carries the outcome of one script run: a success flag, the return value, logs and call counts.
 */
package jp.dordenex.methings.script

data class ScriptExecutionResult(
    val success: Boolean,
    val output: String,
    val logs: List<String>,
    val toolCallCount: Int,
    val aiCallCount: Int,
    val lastImageBase64Jpeg: String? = null,
    val errorMessage: String? = null
)
