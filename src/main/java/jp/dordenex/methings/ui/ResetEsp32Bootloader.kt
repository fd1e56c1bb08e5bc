/*
 * Resets the ESP32 into its bootloader, then posts a confirmation to the quick output once the
 * call returns.
 */
package jp.dordenex.methings.ui

import androidx.compose.runtime.MutableState
import jp.dordenex.methings.MethingsApp

internal suspend fun resetEsp32Bootloader(app: MethingsApp, quickOutput: MutableState<String>) {
  app.usbSerial.resetEsp32(bootloader = true)
  quickOutput.value = "ESP32 bootloader reset sent."
}
