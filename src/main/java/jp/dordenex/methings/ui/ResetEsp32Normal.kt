/*
 * Sends an ESP32 normal reset, without bootloader entry, and then posts a confirmation to the
 * quick output.
 */
package jp.dordenex.methings.ui

import androidx.compose.runtime.MutableState
import jp.dordenex.methings.MethingsApp

internal suspend fun resetEsp32Normal(app: MethingsApp, quickOutput: MutableState<String>) {
  app.usbSerial.resetEsp32(bootloader = false)
  quickOutput.value = "ESP32 normal reset sent."
}
