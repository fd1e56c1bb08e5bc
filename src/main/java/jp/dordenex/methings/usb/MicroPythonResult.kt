/*
 * Carries one MicroPython run's outcome: success flag, stdout, stderr and an optional error.
 */
package jp.dordenex.methings.usb

data class MicroPythonResult(
    val ok: Boolean,
    val stdout: String,
    val stderr: String,
    val error: String? = null,
)
