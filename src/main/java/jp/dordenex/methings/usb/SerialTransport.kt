/*
 * Abstracts a serial port: an open check, read-buffer clearing, timed byte writes and reads, and
 * setting the DTR and RTS signals.
 */
package jp.dordenex.methings.usb

interface SerialTransport {
    fun isOpen(): Boolean
    fun clearReadBuffer()
    fun writeBytes(data: ByteArray, timeoutMs: Int = 2000)
    suspend fun readBytes(timeoutMs: Long = 1000, until: ByteArray? = null, maxBytes: Int = 65536): ByteArray
    fun setSignals(dtr: Boolean? = null, rts: Boolean? = null)
}
