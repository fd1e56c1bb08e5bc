// Stand-in of usb-serial-for-android (no registry here serves it): a thread that reads the port and
// hands each chunk to the listener, or the error that ended reading.
package com.hoho.android.usbserial.util

import com.hoho.android.usbserial.driver.UsbSerialPort

class SerialInputOutputManager(private val port: UsbSerialPort, @Volatile var listener: Listener?) {
    interface Listener {
        fun onNewData(data: ByteArray)
        fun onRunError(e: Exception)
    }

    @Volatile private var running = false

    fun start() {
        running = true
        Thread({
            val buffer = ByteArray(4096)
            try {
                while (running) {
                    val n = port.read(buffer, 100)
                    if (n > 0 && running) listener?.onNewData(buffer.copyOf(n))
                }
            } catch (e: Exception) {
                if (running) listener?.onRunError(e)
            }
        }, "usb-serial-io").apply { isDaemon = true }.start()
    }

    fun stop() {
        running = false
    }
}
