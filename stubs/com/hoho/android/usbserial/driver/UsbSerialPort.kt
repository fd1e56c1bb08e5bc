// Stand-in of usb-serial-for-android (no registry here serves it): one serial port, with only the
// members that the app calls, plus read for SerialInputOutputManager.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDeviceConnection
import java.io.IOException

interface UsbSerialPort {
    @Throws(IOException::class)
    fun open(connection: UsbDeviceConnection)

    @Throws(IOException::class)
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)

    @Throws(IOException::class)
    fun write(src: ByteArray, timeout: Int)

    /** Reads what the device sent into [dest], waiting up to [timeout] ms; 0 when nothing came. */
    @Throws(IOException::class)
    fun read(dest: ByteArray, timeout: Int): Int

    var dtr: Boolean
    var rts: Boolean

    @Throws(IOException::class)
    fun close()

    companion object {
        const val DATABITS_8 = 8
        const val STOPBITS_1 = 1
        const val PARITY_NONE = 0
    }
}
