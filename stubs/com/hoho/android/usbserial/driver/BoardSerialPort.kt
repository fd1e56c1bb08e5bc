// Stand-in of the device at the far end of a USB serial port: an ESP32-like MicroPython board. The
// board is a process on this machine, started by the command in the system property
// methings.usb.board (e.g. `node stubs/micropython-board/board.mjs`): bytes written to the port go
// to its stdin, and what it prints is what the port reads. One board runs per USB device and
// outlives closing and reopening the port. RTS asserted and then released resets it (a new process:
// its files lived in the old one); released while DTR is asserted, the board stays in the ESP32's
// download mode, which only prints its waiting line, until the next reset.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream

class BoardSerialPort(private val device: UsbDevice) : UsbSerialPort {
    @Volatile private var opened = false

    override fun open(connection: UsbDeviceConnection) {
        if (opened) throw IOException("Port already open")
        board()
        opened = true
    }

    override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        checkOpen()
    }

    override fun write(src: ByteArray, timeout: Int) {
        checkOpen()
        board().write(src)
    }

    override fun read(dest: ByteArray, timeout: Int): Int {
        checkOpen()
        return board().read(dest, timeout)
    }

    override var dtr: Boolean = false

    override var rts: Boolean = false
        set(value) {
            val released = field && !value
            field = value
            if (released) board().reset(downloadMode = dtr)
        }

    override fun close() {
        checkOpen()
        opened = false
    }

    private fun checkOpen() {
        if (!opened) throw IOException("Port not open")
    }

    private fun board(): Board = synchronized(boards) { boards.getOrPut(device.deviceName) { Board() } }

    private class Board {
        private var process: Process? = null
        private var output: InputStream = start()

        private fun start(): InputStream {
            val command = System.getProperty("methings.usb.board")
                ?: throw IOException("No board attached: set methings.usb.board to the board's command")
            val started = ProcessBuilder("sh", "-c", "exec $command")
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start()
            process = started
            return started.inputStream
        }

        @Synchronized
        fun reset(downloadMode: Boolean) {
            process?.destroy()
            process = null
            output = if (downloadMode) {
                ByteArrayInputStream("rst:0x1 (POWERON_RESET),boot:0x3 (DOWNLOAD_BOOT)\r\nwaiting for download\r\n".toByteArray())
            } else {
                start()
            }
        }

        @Synchronized
        fun write(bytes: ByteArray) {
            process?.outputStream?.run {
                write(bytes)
                flush()
            }
        }

        fun read(dest: ByteArray, timeoutMs: Int): Int {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (true) {
                synchronized(this) {
                    val available = output.available()
                    if (available > 0) return output.read(dest, 0, minOf(available, dest.size))
                    if (process?.isAlive == false) throw IOException("Board stopped")
                }
                if (System.currentTimeMillis() >= deadline) return 0
                Thread.sleep(5)
            }
        }
    }

    private companion object {
        val boards = HashMap<String, Board>()
    }
}
