/*
 * Tests UsbSerialManager, MicroPythonClient and UsbSerialRfc2217Bridge against a board attached to
 * Robolectric's shadow UsbManager. The init block attaches the board and then builds the manager
 * and the client on top of it. Most tests open the port first, and closePort closes it after every
 * test. Results are checked by the text that comes back from the port: REPL output, file contents,
 * reset banners and bridged bytes.
 */
package jp.dordenex.methings.usb

import android.app.Application
import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import java.net.Socket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** USB serial and MicroPython on the board stand-in, attached as the host would attach a board. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UsbSerialTest {
    private val context = RuntimeEnvironment.getApplication()
    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private val usb: UsbSerialManager
    private val mpy: MicroPythonClient

    init {
        attachBoard(context)
        usb = UsbSerialManager(context)
        mpy = MicroPythonClient(usb)
    }

    /**
     * runBlocking plus getOrThrow turns a failed open into a test failure that carries its
     * exception.
     */
    private fun open(): UsbDeviceSummary = runBlocking { usb.open() }.getOrThrow()

    @After
    fun closePort() = usb.close()

    @Test
    fun listsAndOpensTheBoardThenRunsCode() = runBlocking {
        val listed = usb.listDevices().single()
        assertEquals("CdcAcmSerialDriver", listed.driverName)
        assertTrue(listed.hasPermission)
        assertEquals("ESP32-S3", open().productName)
        assertTrue(usb.state.value.connected)

        val result = mpy.exec("print(6*7)")
        // The whole MicroPythonResult is compared, including the trailing newline and an empty
        // stderr.
        assertEquals(MicroPythonResult(true, "42\n", ""), result)
    }

    @Test
    fun anExceptionComesBackInStderr() = runBlocking {
        open()
        val result = mpy.exec("import nosuch")
        assertFalse(result.ok)
        // stderr is also the assertion message, so a failure shows what the board printed.
        assertTrue(result.stderr, result.stderr.contains("ImportError"))
    }

    @Test
    fun aFileIsPutListedAndReadBack() = runBlocking {
        open()
        // stdout reports the byte count: "hi board\n" is 9 bytes, so WROTE 9, and an empty array
        // gives WROTE 0.
        assertEquals("WROTE 9", mpy.putFile("/notes.txt", "hi board\n".toByteArray()).stdout.trim())
        assertTrue(mpy.listFiles("/").stdout.contains("\"notes.txt\""))
        assertEquals("hi board\n", mpy.getFile("/notes.txt").stdout)
        assertEquals("WROTE 0", mpy.putFile("/empty.py", ByteArray(0)).stdout.trim())
        // 17 characters times 3,200 is 54,400 bytes, which is why the read-back gets a 20 s
        // timeout.
        val big = "0123456789abcdef\n".repeat(3_200)
        assertTrue(mpy.putFile("/big.txt", big.toByteArray()).ok)
        assertEquals(big, mpy.getFile("/big.txt", timeoutMs = 20_000).stdout)
    }

    @Test
    fun softResetRebootsAndRawTextIsWrittenAndRead() = runBlocking {
        open()
        val banner = mpy.softReset()
        assertTrue(banner, banner.contains("soft reboot") && banner.endsWith(">>> "))

        // 8 hex digits encode 4 bytes, and 4 is the count expected back. readBytes then waits up
        // to 3,000 ms with ">>> " as the end marker, and the reply is also expected in recentLog.
        assertEquals(4, usb.writeEncoded("312B340D", "hex"))
        val reply = usb.readBytes(3_000, ">>> ".toByteArray()).toString(Charsets.UTF_8)
        assertTrue(reply, reply.contains("5\n>>> "))
        assertTrue(usb.state.value.recentLog.contains("5\n>>> "))
    }

    @Test
    fun esp32ResetsIntoDownloadModeAndBack() = runBlocking {
        open()
        // bootloader = true is expected to bring up the download-mode banner, and false to bring
        // back the normal banner, after which exec works again.
        usb.resetEsp32(bootloader = true)
        assertTrue(usb.readBytes(3_000, "waiting for download\r\n".toByteArray()).toString(Charsets.UTF_8).contains("DOWNLOAD_BOOT"))
        usb.resetEsp32(bootloader = false)
        assertTrue(usb.readBytes(5_000, ">>> ".toByteArray()).toString(Charsets.UTF_8).contains("MicroPython"))
        assertEquals("42\n", mpy.exec("print(6*7)").stdout)
    }

    @Test
    fun onlyTheOpenDevicesDetachClosesThePort() {
        open()
        // Detaching a device with another path and other ids leaves the port connected; only the
        // open board's detach closes it.
        val other = device("/dev/bus/usb/001/003", 0x1234, 0x5678)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, other))
        // Idling the main looper delivers the broadcast before the state is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(usb.state.value.connected)
        val board = usbManager.deviceList.values.single()
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, board))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(usb.state.value.connected)
    }

    @Test
    fun closedMissingAndUnsupportedPortsGiveTheCodesErrors() = runBlocking {
        open()
        usb.close()
        // On a closed port, exec reports the problem in error, while writeEncoded and resetEsp32
        // throw IllegalStateException.
        assertEquals("Serial port is not open. Call serial_open first.", mpy.exec("print(1)").error)
        assertThrows(IllegalStateException::class.java) { usb.writeEncoded("x") }
        assertThrows(IllegalStateException::class.java) { runBlocking { usb.resetEsp32() } }
        // Swaps the board (vendor 0x303A) for a device with unknown ids: it is listed with a null
        // driver, and open names its ids in hex; with no device left, open fails with its own
        // message.
        shadowOf(usbManager).addOrUpdateUsbDevice(device("/dev/bus/usb/001/003", 0x1234, 0x5678), true)
        shadowOf(usbManager).removeUsbDevice(usbManager.deviceList.values.first { it.vendorId == 0x303A })
        val unsupported = usb.listDevices().single()
        assertEquals(null, unsupported.driverName)
        assertEquals("Unsupported USB device VID=0x1234 PID=0x5678",
            usb.open().exceptionOrNull()?.message)
        shadowOf(usbManager).removeUsbDevice(usbManager.deviceList.values.single())
        assertEquals("No USB serial device connected", usb.open().exceptionOrNull()?.message)
    }

    @Test
    fun bridgeNegotiatesABaudRateAndRelaysBytes() {
        open()
        val bridge = UsbSerialRfc2217Bridge(usb)
        // start returns the bridge's URL with its fixed port.
        assertEquals("rfc2217://127.0.0.1:33396", bridge.start().getOrThrow())
        try {
            Socket("127.0.0.1", bridge.port).use { socket ->
                socket.soTimeout = 20_000
                val out = socket.getOutputStream()
                // IAC SB COM-PORT SET-BAUDRATE 9600 IAC SE
                out.write(byteArrayOf(-1, -6, 44, 1, 0, 0, 0x25, -128, -1, -16))
                // The expected reply differs from the request only in the fourth byte, 101 instead
                // of 1.
                val reply = byteArrayOf(-1, -6, 44, 101, 0, 0, 0x25, -128, -1, -16)
                assertTrue(readUntil(socket, reply).isNotEmpty())
                assertEquals(9600, usb.state.value.baudRate)

                // Text typed into the socket reaches the board's REPL, and the evaluated result
                // comes back through the bridge.
                out.write("6*7\r".toByteArray())
                assertTrue(readUntil(socket, "42\n".toByteArray()).isNotEmpty())
            }
        } finally {
            bridge.stop()
        }
    }

    /**
     * Reads one byte at a time and returns everything read so far once its tail equals wanted; for
     * "42\n" that means comparing the last 3 bytes after each read. End of stream first fails the
     * test and shows the bytes seen.
     */
    private fun readUntil(socket: Socket, wanted: ByteArray): ByteArray {
        val seen = java.io.ByteArrayOutputStream()
        while (true) {
            val b = socket.getInputStream().read()
            assertTrue("closed before ${wanted.toList()} in ${seen.toByteArray().toList()}", b >= 0)
            seen.write(b)
            val bytes = seen.toByteArray()
            if (bytes.size >= wanted.size && bytes.copyOfRange(bytes.size - wanted.size, bytes.size).contentEquals(wanted)) return bytes
        }
    }

    companion object {
        /**
         * Builds a UsbDevice with the given path and ids, fixed descriptor strings, no interfaces
         * and a serial reader that returns 0001.
         */
        fun device(name: String, vendorId: Int, productId: Int): UsbDevice =
            UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Espressif", "ESP32-S3", "1.0", arrayOf(), null,
                false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String?) = "0001"
            })

        /** The board stand-in on the USB cable, with its permission granted, as the start attaches it. */
        fun attachBoard(context: Context) = shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager)
            .addOrUpdateUsbDevice(device("/dev/bus/usb/001/002", 0x303A, 0x1001), true)
    }
}
