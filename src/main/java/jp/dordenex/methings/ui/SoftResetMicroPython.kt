/*
 * Soft-resets the MicroPython board, showing a progress message first, then the reset's own text
 * result.
 */
package jp.dordenex.methings.ui

import androidx.compose.runtime.MutableState
import jp.dordenex.methings.MethingsApp

internal suspend fun softResetMicroPython(app: MethingsApp, quickOutput: MutableState<String>) {
  quickOutput.value = "Soft resetting..."
  // Any exception is caught here and shown as an Error line instead.
  val res = runCatching { app.microPython.softReset() }
  quickOutput.value = res.fold(onSuccess = { it }, onFailure = { e -> "Error: ${e.message}" })
}
