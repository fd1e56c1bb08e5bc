/*
 * Runs the editor's code on the MicroPython device and shows a summary of the result in the quick
 * output.
 */
package jp.dordenex.methings.ui

import androidx.compose.runtime.MutableState
import jp.dordenex.methings.MethingsApp

internal suspend fun runMicroPythonCode(app: MethingsApp, quickOutput: MutableState<String>, mpyCode: MutableState<String>) {
  quickOutput.value = "Running MicroPython..."
  val code = mpyCode.value
  val res = app.microPython.exec(code = code)
  val summary =
    buildString {
      append("ok=${res.ok}\n")
      if (res.stdout.isNotEmpty()) append("stdout:\n${res.stdout}\n")
      if (res.stderr.isNotEmpty()) append("stderr:\n${res.stderr}\n")
      if (res.error != null) append("error: ${res.error}\n")
    }.trim()
  quickOutput.value = summary
}
