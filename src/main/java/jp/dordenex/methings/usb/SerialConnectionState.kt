/*
 * Snapshot of a serial link; its defaults mean disconnected, 115200 baud and an empty log.
 */
package jp.dordenex.methings.usb

data class SerialConnectionState(
    val connected: Boolean = false,
    val deviceName: String? = null,
    val driverName: String? = null,
    val baudRate: Int = 115200,
    val recentLog: String = "",
)
