/*
 * Finds USB serial adapters, opens one, and exposes it as a byte stream guarded by a single
 * monitor. Discovery uses a probe table extended with extra vendor/product pairs, plus a fallback
 * for any communications-class interface. The resulting list is published as a StateFlow and
 * refreshed on attach and detach broadcasts. open asks for permission if needed, closes any prior
 * port, configures the new one and starts a background reader whose callbacks fill a bounded byte
 * buffer and a bounded text log under the lock. readBytes polls that buffer, writes go straight to
 * the port, and close detaches everything so later calls fail with IllegalStateException.
 */
package jp.dordenex.methings.usb

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Base64

import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver
import com.hoho.android.usbserial.driver.Ch34xSerialDriver
import com.hoho.android.usbserial.driver.Cp21xxSerialDriver
import com.hoho.android.usbserial.driver.FtdiSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.hoho.android.usbserial.util.SerialInputOutputManager

import java.io.ByteArrayOutputStream
import java.io.IOException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class UsbSerialManager(private val context: Context) : SerialTransport {
    private companion object {
        const val ACTION_USB_PERMISSION = "jp.dordenex.methings.v2.USB_PERMISSION"
        /**
         * Upper bound on the text log kept in state; older characters are dropped from the front.
         */
        const val MAX_LOG_CHARS = 8_000
        /**
         * 256 KiB cap on unread received bytes; when it would be exceeded, only the newest half is
         * kept.
         */
        const val MAX_BUFFER_BYTES = 256 * 1024
    }

    private val usbManager: UsbManager by lazy {
        context.getSystemService(Context.USB_SERVICE) as UsbManager
    }

    /**
     * Built once on first use. The extra entries map specific vendor/product pairs to a driver
     * class, so probeDevice recognizes them alongside the library's default table.
     */
    private val prober: UsbSerialProber by lazy {
        val table = UsbSerialProber.getDefaultProbeTable()

        // Add common USB-serial bridge variants that the library may not auto-detect.
        table.addProduct(0x10C4, 0xEA60, Cp21xxSerialDriver::class.java)

        // VID 0x1A86 variants handled as CDC ACM
        table.addProduct(0x1A86, 0x55D4, CdcAcmSerialDriver::class.java)
        table.addProduct(0x1A86, 0x55D3, CdcAcmSerialDriver::class.java)

        // CH34x-family bridge
        table.addProduct(0x1A86, 0x7523, Ch34xSerialDriver::class.java)

        // VID 0x303A variants handled as CDC ACM
        table.addProduct(0x303A, 0x1001, CdcAcmSerialDriver::class.java)
        table.addProduct(0x303A, 0x0002, CdcAcmSerialDriver::class.java)

        // FTDI common products
        table.addProduct(0x0403, 0x6001, FtdiSerialDriver::class.java)

        UsbSerialProber(table)
    }

    /**
     * Single monitor guarding activePort, ioManager, readBuffer and logBuilder. It is also the
     * wait/notify object readBytes sleeps on until new data or a close arrives.
     */
    private val lock = Object()
    private var activePort: UsbSerialPort? = null
    // The USB device of the open port, so that only its own detach closes the connection.
    private var activeDeviceName: String? = null
    private var ioManager: SerialInputOutputManager? = null
    /**
     * Holds received bytes not yet consumed by readBytes; the reader thread writes to it and
     * consumeLocked drains it.
     */
    private val readBuffer = ByteArrayOutputStream()
    private val logBuilder = StringBuilder()

    private val _state = MutableStateFlow(SerialConnectionState())
    val state: StateFlow<SerialConnectionState> = _state.asStateFlow()

    private val _devices = MutableStateFlow<List<UsbDeviceSummary>>(emptyList())
    val devices: StateFlow<List<UsbDeviceSummary>> = _devices.asStateFlow()

    /** Optional listener called for every raw chunk received from the device. */
    @Volatile
    var rawReadListener: ((ByteArray) -> Unit)? = null

    /**
     * Publishes the initial device list, then keeps it current. The receiver is registered for the
     * manager's lifetime and is not unregistered here.
     */
    init {
        refreshDevices()
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        }
        ContextCompat.registerReceiver(context, object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                if (intent.action == UsbManager.ACTION_USB_DEVICE_DETACHED) {
                    // The detach of the open device closes the active connection; others leave it.
                    val detached = IntentCompat.getParcelableExtra(intent, UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
                    if (detached == null || detached.deviceName == synchronized(lock) { activeDeviceName }) close()
                }
                refreshDevices()
            }
        }, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Rescans attached devices, pushes the list into devices and also returns it.
     */
    fun refreshDevices(): List<UsbDeviceSummary> {
        val list = listDevices()
        _devices.value = list
        return list
    }

    override fun isOpen(): Boolean = synchronized(lock) {
        activePort != null
    }

    /**
     * Probing does not need permission, so devices without it still appear, with hasPermission
     * false and a driver name when one matches.
     */
    fun listDevices(): List<UsbDeviceSummary> {
        return usbManager.deviceList.values.map { device ->
            val driver = probeDriver(device)
            UsbDeviceSummary(
                deviceId = device.deviceId,
                deviceName = device.deviceName,
                vendorId = device.vendorId,
                productId = device.productId,
                productName = device.productName,
                manufacturerName = device.manufacturerName,
                driverName = driver?.javaClass?.simpleName,
                hasPermission = usbManager.hasPermission(device)
            )
        }
    }

    /**
     * The probe table wins. Only unmatched devices are checked interface by interface, and the
     * first communications-class interface makes the device a CDC ACM candidate. A device with
     * neither gives null and is treated as unsupported.
     */
    private fun probeDriver(device: UsbDevice): UsbSerialDriver? {
        prober.probeDevice(device)?.let { return it }
        // Fall back to CDC ACM for any device exposing a communications interface.
        for (i in 0 until device.interfaceCount) {
            if (device.getInterface(i).interfaceClass == UsbConstants.USB_CLASS_COMM) {
                return CdcAcmSerialDriver(device)
            }
        }
        return null
    }

    /**
     * Returns a failure Result rather than throwing for a missing device, an unsupported driver,
     * refused permission or open errors; exceptions from setParameters are wrapped too. Only the
     * driver's first port is used.
     */
    suspend fun open(
        deviceId: Int? = null,
        baudRate: Int = 115_200,
        dataBits: Int = UsbSerialPort.DATABITS_8,
        stopBits: Int = UsbSerialPort.STOPBITS_1,
        parity: Int = UsbSerialPort.PARITY_NONE,
        dtr: Boolean = false,
        rts: Boolean = false,
        permissionTimeoutMs: Long = 20_000
    ): Result<UsbDeviceSummary> {
        val candidates = usbManager.deviceList.values.toList()
        // With an explicit id, an absent device fails. Without one, the first device with a driver
        // is chosen, else the first device at all, which then fails at the driver check below.
        val target = when {
            deviceId != null -> candidates.firstOrNull { it.deviceId == deviceId }
            else -> candidates.firstOrNull { probeDriver(it) != null } ?: candidates.firstOrNull()
        } ?: return Result.failure(IllegalStateException("No USB serial device connected"))

        val driver = probeDriver(target)
            ?: return Result.failure(IllegalStateException("Unsupported USB device VID=0x${target.vendorId.toString(16)} PID=0x${target.productId.toString(16)}"))

        // Suspends up to permissionTimeoutMs while the system dialog is shown; the current
        // connection is not touched before this point.
        if (!usbManager.hasPermission(target)) {
            val granted = requestUsbPermission(target, permissionTimeoutMs)
            if (!granted) {
                return Result.failure(IllegalStateException("USB permission denied or timed out"))
            }
        }

        // Any existing connection is torn down before the new one is opened, so at most one port
        // is active.
        close()

        val connection = usbManager.openDevice(target)
            ?: return Result.failure(IllegalStateException("Failed to open USB device connection"))

        // run returns from open, so the raw connection is closed here because no port object owns
        // it yet.
        val port = driver.ports.firstOrNull()
            ?: run {
                connection.close()
                return Result.failure(IllegalStateException("USB driver reported no serial ports"))
            }

        try {
            port.open(connection)
            port.setParameters(baudRate, dataBits, stopBits, parity)
            // Some drivers cannot set control lines; failures there are ignored so the port still
            // opens.
            runCatching { port.dtr = dtr }
            runCatching { port.rts = rts }
        } catch (e: Exception) {
            // On a failed open or configure, both the port and the connection are closed and the
            // error is returned as the Result.
            runCatching { port.close() }
            runCatching { connection.close() }
            return Result.failure(e)
        }

        val io = SerialInputOutputManager(port, object : SerialInputOutputManager.Listener {
            override fun onNewData(data: ByteArray) {
                synchronized(lock) {
                    // Bound memory if nobody is consuming yet.
                    if (readBuffer.size() + data.size > MAX_BUFFER_BYTES) {
                        val everything = readBuffer.toByteArray()
                        readBuffer.reset()
                        // Example: 260000 buffered bytes plus a 4000-byte chunk exceed 262144, so
                        // only the last 131072 are kept before the chunk is appended, leaving
                        // 135072.
                        val trimmed = everything.takeLast(MAX_BUFFER_BYTES / 2).toByteArray()
                        readBuffer.write(trimmed)
                    }
                    readBuffer.write(data)
                    // Each chunk is decoded on its own, so a multi-byte UTF-8 character split
                    // across chunks shows as replacement characters in the log. readBuffer keeps
                    // the exact bytes.
                    appendLogLocked(String(data, Charsets.UTF_8))
                    lock.notifyAll()
                }
                // Invoked outside the lock, so a slow listener does not hold up readers or close.
                rawReadListener?.invoke(data)
            }

            // A reader failure is logged, then the connection is closed, which also wakes any
            // waiting readers.
            override fun onRunError(e: Exception) {
                synchronized(lock) {
                    appendLogLocked("\n[USB error: ${e.message}]\n")
                    lock.notifyAll()
                }
                close()
            }
        })

        synchronized(lock) {
            // Bytes left over from a previous connection are discarded before the new port is
            // published.
            readBuffer.reset()
            activePort = port
            activeDeviceName = target.deviceName
            ioManager = io
            appendLogLocked("[Connected: ${target.productName ?: target.deviceName} @ $baudRate]\n")
            _state.value = SerialConnectionState(
                connected = true,
                deviceName = target.productName ?: target.deviceName,
                driverName = driver.javaClass.simpleName,
                baudRate = baudRate,
                recentLog = logBuilder.toString()
            )
        }

        // Started only after activePort and ioManager are set, so the first data chunk arrives
        // with the connection already recorded.
        io.start()

        return Result.success(
            UsbDeviceSummary(
                deviceId = target.deviceId,
                deviceName = target.deviceName,
                vendorId = target.vendorId,
                productId = target.productId,
                productName = target.productName,
                manufacturerName = target.manufacturerName,
                driverName = driver.javaClass.simpleName,
                hasPermission = true
            )
        )
    }

    /**
     * References are swapped out under the lock, but the reader is stopped and the port is closed
     * outside it. Calling close with nothing open only marks the state disconnected.
     */
    fun close() {
        val portToClose: UsbSerialPort?
        val ioToStop: SerialInputOutputManager?
        synchronized(lock) {
            ioToStop = ioManager
            portToClose = activePort
            ioManager = null
            activePort = null
            activeDeviceName = null
            _state.value = _state.value.copy(connected = false)
            lock.notifyAll()
        }
        runCatching {
            // Clearing the listener first stops the reader from delivering more data or calling
            // close again while it shuts down.
            ioToStop?.listener = null
            ioToStop?.stop()
        }
        runCatching { portToClose?.close() }
    }

    /**
     * The port reference is taken under the lock; the write itself runs outside it and blocks up
     * to timeoutMs.
     */
    override fun writeBytes(data: ByteArray, timeoutMs: Int) {
        val port = synchronized(lock) { activePort }
            ?: throw IllegalStateException("Serial port is not open")
        port.write(data, timeoutMs)
    }

    /**
     * Encoding names are case-insensitive. The return value is the number of bytes sent, which for
     * base64 and hex is the decoded length, not the input length.
     */
    fun writeEncoded(data: String, encoding: String = "utf8", timeoutMs: Int = 2000): Int {
        val payload = when (encoding.lowercase()) {
            "utf8", "text", "ascii" -> data.toByteArray(Charsets.UTF_8)
            "base64" -> Base64.decode(data, Base64.DEFAULT)
            "hex" -> hexToBytes(data)
            else -> throw IllegalArgumentException("Unsupported encoding: $encoding")
        }
        writeBytes(payload, timeoutMs)
        return payload.size
    }

    /**
     * Returns when the delimiter is found, when maxBytes are buffered, or when the deadline
     * passes. Without a delimiter it waits the full timeout unless maxBytes arrive first. Returned
     * bytes are removed from the buffer and the rest stays for the next call.
     */
    override suspend fun readBytes(timeoutMs: Long, until: ByteArray?, maxBytes: Int): ByteArray {
        // Negative timeouts count as zero, so the call returns whatever is buffered, possibly
        // nothing.
        val deadline = System.currentTimeMillis() + timeoutMs.coerceAtLeast(0)
        while (true) {
            synchronized(lock) {
                val current = readBuffer.toByteArray()
                if (until != null && until.isNotEmpty()) {
                    val idx = indexOfSubarray(current, until)
                    if (idx >= 0) {
                        // Example: buffer "OK\r\nMORE", delimiter "\r\n" and maxBytes 1024 give
                        // idx 2 and end 4, returning "OK\r\n" and leaving "MORE". If maxBytes is
                        // below the match end, only maxBytes are returned and the delimiter stays
                        // buffered.
                        val end = (idx + until.size).coerceAtMost(maxBytes)
                        return consumeLocked(current, end)
                    }
                } else if (current.isNotEmpty() && System.currentTimeMillis() >= deadline) {
                    return consumeLocked(current, current.size.coerceAtMost(maxBytes))
                }
                // Applies in both modes, so a delimiter that never arrives still ends the wait
                // once maxBytes are buffered.
                if (current.size >= maxBytes) {
                    return consumeLocked(current, maxBytes)
                }
                val waitMs = deadline - System.currentTimeMillis()
                if (waitMs <= 0) return consumeLocked(current, current.size.coerceAtMost(maxBytes))
                try {
                    // Sleeps at most 50 ms per pass so the deadline is rechecked even without a
                    // notify. A close only wakes the loop early; it does not end it.
                    lock.wait(waitMs.coerceAtMost(50))
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    // The interrupt flag is restored and whatever is buffered is returned instead
                    // of throwing.
                    return consumeLocked(current, current.size.coerceAtMost(maxBytes))
                }
            }
        }
    }

    override fun clearReadBuffer() {
        synchronized(lock) { readBuffer.reset() }
    }

    /**
     * A null argument leaves that line unchanged. The lines are set outside the lock, DTR before
     * RTS.
     */
    override fun setSignals(dtr: Boolean?, rts: Boolean?) {
        val port = synchronized(lock) { activePort } ?: throw IllegalStateException("Serial port is not open")
        if (dtr != null) port.dtr = dtr
        if (rts != null) port.rts = rts
    }

    @Throws(IOException::class)
    fun setParameters(
        baudRate: Int,
        dataBits: Int = UsbSerialPort.DATABITS_8,
        stopBits: Int = UsbSerialPort.STOPBITS_1,
        parity: Int = UsbSerialPort.PARITY_NONE
    ) {
        // Changes the live port, but state records only the new baud rate, not the other fields.
        val port = synchronized(lock) { activePort }
            ?: throw IllegalStateException("Serial port is not open")
        port.setParameters(baudRate, dataBits, stopBits, parity)
        synchronized(lock) {
            _state.value = _state.value.copy(baudRate = baudRate)
        }
    }

    /**
     * Reset ESP32 devices via DTR/RTS control lines.
     * @param bootloader If true, enters bootloader mode by holding BOOT during reset.
     */
    suspend fun resetEsp32(bootloader: Boolean = false) {
        // The two sequences differ only in the middle step. The bootloader one holds DTR asserted
        // with RTS released for 50 ms before releasing both, and all timing comes from the delay
        // calls.
        if (!isOpen()) {
            throw IllegalStateException("Serial port is not open")
        }

        if (bootloader) {
            // Enter bootloader mode: assert RTS, then swap to DTR, then release both.
            setSignals(dtr = false, rts = true)
            delay(100)
            setSignals(dtr = true, rts = false)
            delay(50)
            setSignals(dtr = false, rts = false)
        } else {
            // Normal reset: pulse RTS with DTR released.
            setSignals(dtr = false, rts = true)
            delay(100)
            setSignals(dtr = false, rts = false)
        }
    }

    /**
     * The caller must hold the lock and pass the buffer's current contents. The first count bytes
     * are returned and any tail is written back, so byte order is preserved.
     */
    private fun consumeLocked(current: ByteArray, count: Int): ByteArray {
        val out = current.copyOf(count)
        readBuffer.reset()
        if (count < current.size) {
            readBuffer.write(current, count, current.size - count)
        }
        return out
    }

    /**
     * The caller must hold the lock. Example: 7990 chars plus a 30-char message give 8020, so the
     * first 20 are deleted and the newest 8000 remain.
     */
    private fun appendLogLocked(text: String) {
        logBuilder.append(text)
        if (logBuilder.length > MAX_LOG_CHARS) {
            logBuilder.delete(0, logBuilder.length - MAX_LOG_CHARS)
        }
        _state.value = _state.value.copy(recentLog = logBuilder.toString())
    }

    /**
     * Registers a one-shot receiver, asks the system for permission and waits for the answer
     * broadcast. The receiver is unregistered in finally, including on timeout or cancellation.
     */
    private suspend fun requestUsbPermission(device: UsbDevice, timeoutMs: Long): Boolean {
        val deferred = CompletableDeferred<Boolean>()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                if (intent.action != ACTION_USB_PERMISSION) return
                val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                deferred.complete(granted)
            }
        }
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(ACTION_USB_PERMISSION),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        try {
            // The system adds the grant result as an extra to this intent, which requires a
            // mutable PendingIntent on Android 12 and later.
            val flags = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0) or
                PendingIntent.FLAG_UPDATE_CURRENT
            // Using the device id as the request code keeps pending intents for different devices
            // separate, while FLAG_UPDATE_CURRENT reuses the one for the same device.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                device.deviceId,
                Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
                flags
            )
            usbManager.requestPermission(device, pendingIntent)
            // A timeout yields null, which is reported as denied.
            return withTimeoutOrNull(timeoutMs) { deferred.await() } ?: false
        } finally {
            runCatching { context.unregisterReceiver(receiver) }
        }
    }

    /**
     * Compares the needle at every start offset and returns the first match or -1. An empty needle
     * also gives -1.
     */
    private fun indexOfSubarray(haystack: ByteArray, needle: ByteArray): Int {
        if (needle.isEmpty() || haystack.size < needle.size) return -1
        for (i in 0..(haystack.size - needle.size)) {
            var ok = true
            for (j in needle.indices) {
                if (haystack[i + j] != needle[j]) {
                    ok = false
                    break
                }
            }
            if (ok) return i
        }
        return -1
    }

    /**
     * Whitespace is stripped first, so "0a 1B" becomes bytes 0x0A and 0x1B. A non-hex pair throws
     * NumberFormatException from toInt.
     */
    private fun hexToBytes(hex: String): ByteArray {
        val clean = hex.replace("\\s+".toRegex(), "")
        if (clean.length % 2 != 0) throw IllegalArgumentException("Hex string must have even length")
        val out = ByteArray(clean.length / 2)
        for (i in out.indices) {
            // Values from 128 to 255 wrap to negative bytes through toByte, so "ff" becomes -1.
            out[i] = clean.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        }
        return out
    }
}
