/*
 * Pairs, connects and disconnects an on-device wireless ADB link on the loopback address, and
 * records success in private preferences. pair and connect run on the IO dispatcher and return a
 * Result. connect checks device settings first, then connects to a given port or by
 * auto-discovery. It holds connLock while doing so, and disconnect takes the same lock. After a
 * successful connect, a whitelist step runs whose failure is ignored, and lastError keeps the
 * latest failure message.
 */
package jp.dordenex.methings.device

import android.content.Context
import android.provider.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocalAdbController(context: Context) {
    private val context: Context = context.applicationContext

    private val prefs = this.context.getSharedPreferences("methings_adb", Context.MODE_PRIVATE)
    /**
     * Volatile so a message written on an IO thread is visible to readers on other threads;
     * cleared to null after any successful or already-connected connect.
     */
    @Volatile private var lastError: String? = null

    /**
     * Serializes connect and disconnect so a disconnect cannot run in the middle of a connect
     * attempt.
     */
    private val connLock = Any()

    companion object

    suspend fun pair(port: Int?, pairingCode: String?, hostOverride: String?): Result<String> = withContext(Dispatchers.IO) {
        val res = PairingCodecWorkflow.pairLocal(port = port, pairingCode = pairingCode, hostOverride = hostOverride)
        // Only a successful pairing marks the device paired and enabled; a failure passes through
        // unchanged and leaves preferences untouched.
        res.map { okMsg ->
            prefs.edit()
                .putBoolean("paired", true)
                .putBoolean("enabled", true)
                .apply()
            okMsg
        }
    }

    /**
     * Connect to the on-device wireless ADB endpoint (127.0.0.1:port).
     *
     * If [port] is null or not positive, auto-discovery is used.
     */
    suspend fun connect(port: Int? = null): Result<String> = withContext(Dispatchers.IO) {
        val res = synchronized(connLock) {
            try {
                // Returns from withContext directly, skipping the settings checks and the
                // whitelist step below.
                if (getManager().isConnected()) {
                    lastError = null
                    return@withContext Result.success("Already connected")
                }
                // Best-effort diagnostics for common "Wireless Debugging is on but connect fails" cases.
                run {
                    val cr = context.contentResolver
                    // A missing key defaults to 0 and a read error to false, so neither case
                    // blocks the connect.
                    val autoBlocker = runCatching {
                        Settings.Secure.getInt(cr, "rampart_main_switch_enabled", 0) == 1
                    }.getOrDefault(false)
                    if (autoBlocker) {
                        val msg = "Samsung Auto Blocker is ON (it disables Wireless Debugging). Turn Auto Blocker OFF first."
                        lastError = msg
                        return@withContext Result.failure(IllegalStateException(msg))
                    }

                    // Defaults to 1 and true on error, so the connect is refused only when the
                    // setting reads as 0.
                    val wifiDebug = runCatching {
                        Settings.Global.getInt(cr, "adb_wifi_enabled", 1) == 1
                    }.getOrDefault(true)
                    if (!wifiDebug) {
                        val msg = "Wireless Debugging is OFF. Tap 'Open Developer Options' and turn Wireless Debugging ON."
                        lastError = msg
                        return@withContext Result.failure(IllegalStateException(msg))
                    }
                }

                // A port of 0 or below, e.g. -1, falls through to auto-discovery with a 10 000 ms
                // limit.
                val ok = if (port != null && port > 0) {
                    getManager().connect("127.0.0.1", port)
                } else {
                    // Auto-discover Wireless ADB port on 127.0.0.1 and connect.
                    getManager().autoConnect(context, 10_000L)
                }

                if (!ok) {
                    val msg = "Could not find or connect to Wireless Debugging. Make sure Wi-Fi & Wireless Debugging are ON."
                    lastError = msg
                    return@withContext Result.failure(IllegalStateException(msg))
                }

                prefs.edit()
                    .putBoolean("paired", true)
                    .putBoolean("enabled", true)
                    .apply()
                lastError = null
                Result.success("Connected to Wireless ADB (127.0.0.1)")
            } catch (e: Exception) {
                // An exception without a message is recorded by its class name, e.g.
                // "SocketTimeoutException".
                val msg = e.message ?: e.javaClass.simpleName
                lastError = msg
                Result.failure(e)
            }
        }

        // Attempt the whitelist after a successful connect; failures are ignored.
        if (res.isSuccess) {
            // Runs after connLock is released, so the whitelist step never holds the lock.
            runCatching { whitelistLinuxTerminalQuietly() }
        }

        res
    }

    fun disconnect() {
        synchronized(connLock) {
            // Errors from disconnecting are discarded and lastError is left unchanged.
            runCatching { getManager().disconnect() }
        }
    }
}
