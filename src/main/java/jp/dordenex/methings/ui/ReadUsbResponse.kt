/*
 * Reads bytes from the USB serial link and shows them as UTF-8 text.
 */
package jp.dordenex.methings.ui

import androidx.compose.runtime.MutableState

import jp.dordenex.methings.MethingsApp

internal suspend fun readUsbResponse(
    app: MethingsApp,
    quickOutput: MutableState<String>,
) {
    val resp = app.usbSerial.readBytes(1000L)
    // Invalid UTF-8 bytes decode to replacement characters rather than failing.
    quickOutput.value = "Read (${resp.size}B):\n${resp.toString(Charsets.UTF_8)}"
}
