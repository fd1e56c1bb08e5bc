/*
 * Sends the typed command as a CRLF-terminated UTF-8 line over USB serial, then shows byte counts
 * and the decoded reply.
 */
package jp.dordenex.methings.ui

import androidx.compose.runtime.MutableState
import jp.dordenex.methings.MethingsApp
import kotlin.text.Charsets

internal suspend fun sendRawCommand(app: MethingsApp, rawCommand: MutableState<String>, quickOutput: MutableState<String>) {
  val cmd = rawCommand.value
  val data = cmd + "\r\n"
  val wrote = app.usbSerial.writeEncoded(data, encoding = "utf8")
  // Any reply is read with an 800 ms timeout.
  val resp = app.usbSerial.readBytes(timeoutMs = 800)
  val decoded = resp.toString(Charsets.UTF_8)
  quickOutput.value = "Sent $wrote bytes.\nRead (${resp.size}B):\n$decoded"
}
