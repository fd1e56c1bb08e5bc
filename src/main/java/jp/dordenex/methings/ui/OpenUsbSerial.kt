/*
 * Opens the USB serial port at the chosen baud rate and reports the outcome as one line in the
 * quick output.
 */
package jp.dordenex.methings.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import jp.dordenex.methings.MethingsApp

internal suspend fun openUsbSerial(app: MethingsApp, baudRate: MutableIntState, quickOutput: MutableState<String>) {
  val res = app.usbSerial.open(baudRate = baudRate.intValue)
  // The device list is refreshed whether the open succeeded or failed.
  app.usbSerial.refreshDevices()
  quickOutput.value =
    res.fold(
      onSuccess = { s -> "Opened ${s.productName ?: s.deviceName} (${s.driverName}) @ ${baudRate.intValue}" },
      onFailure = { e -> "Error: ${e.message}" },
    )
}
