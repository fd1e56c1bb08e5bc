/*
 * Manages an ADB connection from the device to itself over loopback, plus the Wireless Debugging
 * pairing flow that precedes it. The enabled and paired flags live in SharedPreferences, and the
 * connection manager is built lazily from the key pair returned by loadOrCreateKeyPair. Pairing
 * discovery watches mDNS for the pairing service, records its host and port, and posts a
 * notification with an inline text field. The reply to that field is broadcast to
 * AdbPairingReplyReceiver with the host, port and code. Auto-setup state is kept in volatile
 * fields, and its log is a capped deque guarded by a lock.
 */
package jp.dordenex.methings.device

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import io.github.muntashirakon.adb.AbsAdbConnectionManager
import io.github.muntashirakon.adb.AdbStream
import io.github.muntashirakon.adb.android.AdbMdns
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import jp.dordenex.methings.service.CliHarness
import jp.dordenex.methings.service.LinuxBackend
import jp.dordenex.methings.service.TermuxBootstrapManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class LocalAdbController(private val context: Context) {

    /**
     * Supplies the key, certificate and device name that the base connection manager asks for; the
     * name joins a fixed prefix with the handset model.
     */
    internal class MethingsAdbManager(
        private val privKey: PrivateKey,
        private val cert: Certificate,
    ) : AbsAdbConnectionManager() {
        override fun getPrivateKey(): PrivateKey = privKey
        override fun getCertificate(): Certificate = cert
        override fun getDeviceName(): String = "me.things@${Build.MODEL}"
    }

    /**
     * These fields are volatile so that other threads see the latest value without locking; a
     * group of them read together is not guaranteed to be consistent.
     */
    @Volatile internal var lastError: String? = null
    @Volatile private var autoSetupProgress: Int = 0
    @Volatile private var autoSetupLabel: String? = null
    @Volatile private var autoSetupRunning: Boolean = false
    @Volatile private var autoSetupDone: Boolean = false
    @Volatile private var autoSetupError: String? = null
    /**
     * ArrayDeque is not thread-safe, so every read and write of autoSetupLogs must hold this lock.
     */
    private val setupLogLock = Object()
    private val autoSetupLogs = ArrayDeque<String>()

    /**
     * Trims each line, drops blank ones, adds an HH:mm:ss stamp and keeps at most 150 entries.
     * Adding a 151st entry evicts the oldest one.
     */
    private fun appendSetupLog(line: String) {
        val trimmed = line.trim()
        if (trimmed.isEmpty()) return
        val stamp = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        val entry = "[$stamp] $trimmed"
        synchronized(setupLogLock) {
            // The stamp is part of the entry, so this only collapses identical text logged within
            // the same second.
            if (autoSetupLogs.lastOrNull() == entry) return
            autoSetupLogs.addLast(entry)
            while (autoSetupLogs.size > 150) {
                autoSetupLogs.removeFirst()
            }
        }
    }

    /**
     * The directory is created when the controller is constructed, before any key is loaded.
     */
    private val keyDir = File(context.filesDir, "local_adb").apply { mkdirs() }
    private val auditLogFile = File(context.filesDir, "adb_audit.log")
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Serializes connect and disconnect so a disconnect cannot run in the middle of a connect
     * attempt.
     */
    private val connLock = Any()

    /**
     * Key loading runs on the first access to getManager(). If the initializer throws, lazy runs it
     * again on the next access.
     */
    private val managerDelegate = lazy {
        val (priv, cert) = loadOrCreateKeyPair()
        MethingsAdbManager(priv, cert).also { mgr ->
            mgr.setHostAddress("127.0.0.1")
            mgr.setApi(Build.VERSION.SDK_INT)
            mgr.setTimeout(10, TimeUnit.SECONDS)
        }
    }
    private fun getManager(): MethingsAdbManager = managerDelegate.value

    /**
     * The 90-second read timeout allows for slow responses; redirects are followed automatically.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    // ── State queries ─────────────────────────────────────────────────────────

    fun isEnabled(): Boolean = prefs.getBoolean(KEY_ENABLED, true)

    /**
     * isEnabled defaults to true when the key is unset. Disabling also tears down the current
     * connection, and any failure during that teardown is ignored.
     */
    fun setEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply()
        if (!enabled) runCatching { disconnect() }
    }

    fun isPaired(): Boolean = prefs.getBoolean(KEY_PAIRED, false)

    /**
     * This forces the manager to be created. Any exception, including one from key loading, is
     * reported as not connected.
     */
    fun isConnected(): Boolean = runCatching { getManager().isConnected }.getOrDefault(false)

    fun isReady(): Boolean = isEnabled() && isConnected()

    // ── Wireless ADB pairing discovery ───────────────────────────────────────

    @Volatile internal var discoveredPairingHost: String? = null
    /**
     * A value of 0 means no pairing port has been seen; the callback only accepts ports greater
     * than zero.
     */
    internal val discoveredPairingPort = AtomicInteger(0)
    @Volatile private var pairingMdns: AdbMdns? = null

    /**
     * Does nothing only if the current instance reports that it is running, so a stopped instance
     * gets replaced.
     */
    fun startPairingDiscovery() {
        if (pairingMdns?.isRunning == true) return
        runCatching {
            val mdns = AdbMdns(context, "adb-tls-pairing") { host, port ->
                if (host != null && port > 0) {
                    val hostStr = host.hostAddress
                    // getAndSet keeps two callbacks with the same port from both seeing a change,
                    // so the notification is posted once per new port.
                    val prev = discoveredPairingPort.getAndSet(port)
                    discoveredPairingHost = hostStr
                    // Only notify when the advertised pairing port changes
                    if (prev != port) {
                        // Falls back to the loopback address when the resolved host has no textual
                        // address.
                        showPairingInputNotification(hostStr ?: "127.0.0.1", port)
                    }
                }
            }
            // The instance is stored before start so that stopPairingDiscovery can reach it even
            // if start fails.
            pairingMdns = mdns
            mdns.start()
        }
    }

    /**
     * Resetting the port to 0 means that rediscovering the same port later shows the prompt again.
     */
    fun stopPairingDiscovery() {
        runCatching { pairingMdns?.stop() }
        pairingMdns = null
        discoveredPairingHost = null
        discoveredPairingPort.set(0)
        cancelPairingNotification()
    }

    // ── Pairing notifications ─────────────────────────────────────────────────

    companion object {
        private const val PREFS_NAME = "local_adb_prefs"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_PAIRED = "paired"
        private const val RC_MARKER = "__METHINGS_ADB_RC__"

        const val ACTION_PAIR_REPLY = "jp.dordenex.methings.v2.ADB_PAIR_REPLY"
        const val EXTRA_PAIR_HOST = "adb_pair_host"
        const val EXTRA_PAIR_PORT = "adb_pair_port"
        const val EXTRA_PAIR_CODE = "adb_pair_code"
        private const val NOTIF_CHANNEL_ID = "methings_adb_pairing"
        /**
         * The prompt and the result notifications share this id, so each one replaces the previous
         * one.
         */
        private const val NOTIF_ID = 33399
        private const val MAX_OUTPUT_BYTES = 256 * 1024
        // sha256WithRSAEncryption, 1.2.840.113549.1.1.11
        private val SHA256_WITH_RSA_OID = byteArrayOf(0x2A, 0x86.toByte(), 0x48, 0x86.toByte(), 0xF7.toByte(), 0x0D, 0x01, 0x01, 0x0B)
    }

    /**
     * Called before every notify so the channel exists; recreating an existing channel leaves it
     * in place.
     */
    private fun ensureNotifChannel(nm: NotificationManager) {
        val ch = NotificationChannel(
            NOTIF_CHANNEL_ID,
            "Wireless ADB Pairing",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply { description = "Enter 6-digit Wireless Debugging pairing code without leaving Settings" }
        nm.createNotificationChannel(ch)
    }

    fun showPairingInputNotification(host: String, port: Int) {
        runCatching {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            ensureNotifChannel(nm)
            // RemoteInput: inline text field shown directly in the notification shade
            val remoteInput = RemoteInput.Builder(EXTRA_PAIR_CODE)
                .setLabel("6-digit pairing code")
                .build()
            // The explicit target makes sure the reply reaches only AdbPairingReplyReceiver.
            val intent = Intent(context, AdbPairingReplyReceiver::class.java).apply {
                action = ACTION_PAIR_REPLY
                putExtra(EXTRA_PAIR_HOST, host)
                putExtra(EXTRA_PAIR_PORT, port)
            }
            // From Android S on, the PendingIntent must be mutable so RemoteInput can add the
            // typed code. FLAG_UPDATE_CURRENT, together with the fixed request code 1, refreshes
            // the host and port extras on the existing intent.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            val pi = PendingIntent.getBroadcast(context, 1, intent, flags)
            val action = NotificationCompat.Action.Builder(
                android.R.drawable.ic_menu_send, "Enter pairing code", pi)
                .addRemoteInput(remoteInput).build()
            val notif = NotificationCompat.Builder(context, NOTIF_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle("me.things Wireless ADB Pairing ($port)")
                .setContentText("Tap \"Enter pairing code\" and type the 6-digit code shown on screen.")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(false)
                .addAction(action)
                .build()
            nm.notify(NOTIF_ID, notif)
        }
    }

    fun showPairingResultNotification(ok: Boolean, message: String) {
        runCatching {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            ensureNotifChannel(nm)
            val notif = NotificationCompat.Builder(context, NOTIF_CHANNEL_ID)
                .setSmallIcon(if (ok) android.R.drawable.checkbox_on_background else android.R.drawable.stat_notify_error)
                .setContentTitle(if (ok) "me.things Wireless ADB Connected" else "me.things Pairing Failed")
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .build()
            // Replaces the pairing prompt. Auto-cancel removes it once it is tapped.
            nm.notify(NOTIF_ID, notif)
        }
    }

    private fun cancelPairingNotification() {
        runCatching {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(NOTIF_ID)
        }
    }

    // ── Open Wireless debugging settings ─────────────────────────────────────

    fun openWirelessDebugSettings(): Result<Unit> = try {
        // The fragment-args key asks Settings to highlight the wireless debugging entry. It is
        // passed both as a plain extra and inside a bundle.
        val intent = Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val key = ":settings:fragment_args_key"
            val value = "toggle_adb_wireless"
            putExtra(key, value)
            val bundle = Bundle()
            bundle.putString(key, value)
            putExtra(":settings:show_fragment_args", bundle)
        }
        context.startActivity(intent)
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }

    // ── Pairing and connection ───────────────────────────────────────────────

    /*
     * Pairs, connects and disconnects an on-device wireless ADB link on the loopback address, and
     * records success in private preferences. pair and connect run on the IO dispatcher and return a
     * Result. connect checks device settings first, then connects to a given port or by
     * auto-discovery. It holds connLock while doing so, and disconnect takes the same lock. After a
     * successful connect, a whitelist step runs whose failure is ignored, and lastError keeps the
     * latest failure message.
     */

    /*
     * Pairs this device's Wireless Debugging service through getManager(). It cleans the code, picks a
     * port, and tries each candidate host under connLock until one pairs. It then saves the pairing in
     * prefs, stops pairing discovery and tries to auto-connect. Every failure path sets lastError and
     * success clears it. The shell relaunch runs only when auto-connect returns true.
     */
    /**
     * Pair with the phone's own Wireless Debugging using the 6-digit pairing code and the matching
     * pairing port (explicit, or the one found by discovery). After pairing it auto-connects and, when
     * connected, collapses the system UI and relaunches methings.
     */
    suspend fun pair(port: Int?, pairingCode: String?, hostOverride: String?): Result<String> = withContext(Dispatchers.IO) {
        // Non-digits are stripped first, so "123 456" or "123-456" both become "123456" and pass the
        // length check.
        val code = pairingCode.orEmpty().replace(Regex("[^0-9]"), "")
        if (code.length != 6) {
            val msg = "6-digit pairing code required"
            lastError = msg
            return@withContext Result.failure(IllegalArgumentException(msg))
        }
        // An explicit port of 0 or less falls back to discoveredPairingPort; if that is also
        // non-positive, the next check fails the call.
        val p = port?.takeIf { it > 0 } ?: discoveredPairingPort.get()
        if (p <= 0) {
            val msg = "Pairing port not found. Keep the \"Pair device with pairing code\" dialog open and reply via the notification."
            lastError = msg
            return@withContext Result.failure(IllegalArgumentException(msg))
        }
        // Try the explicitly passed host first, then the last discovered pairing host, and finally
        // the phone's own loopback.
        val candidates = LinkedHashSet<String>()
        if (!hostOverride.isNullOrBlank()) candidates.add(hostOverride)
        discoveredPairingHost?.takeIf { it.isNotBlank() }?.let { candidates.add(it) }
        candidates.add("127.0.0.1")
        val connected =
            synchronized(connLock) {
                var ok = false
                var lastErr: Exception? = null
                // The first host whose pair returns true wins. A false return moves on without recording
                // anything, so lastErr holds only the latest thrown exception.
                for (h in candidates) {
                    try {
                        if (getManager().pair(h, p, code)) { ok = true; break }
                    } catch (e: Exception) {
                        lastErr = e
                    }
                }
                if (!ok) {
                    val msg = lastErr?.message
                        ?: "Pairing failed on port $p (keep Android's pairing dialog open!)"
                    lastError = msg
                    // When every host returned false without throwing, the failure carries an
                    // IllegalStateException with the fallback message.
                    return@withContext Result.failure(lastErr ?: IllegalStateException(msg))
                }
                // Prefs are written and discovery stopped before connecting, so a failed or throwing
                // autoConnect still leaves the device marked paired and enabled; the block's value is
                // autoConnect's result, or false on exception.
                prefs.edit().putBoolean("paired", true).putBoolean("enabled", true).apply()
                stopPairingDiscovery()
                lastError = null
                // Best-effort: connect now so the result reflects it.
                runCatching { getManager().autoConnect(context, 6000) }.getOrDefault(false)
            }
        // Collapse any lingering system UI and bring methings back to the foreground.
        if (connected) {
            // Any exception from the shell step is swallowed, and the call still returns success.
            runCatching {
                val pkg = context.packageName
                execShell(
                    "cmd statusbar collapse 2>/dev/null || true; " +
                        "am start -n $pkg/jp.dordenex.methings.ui.MainActivity"
                , 6000)
            }
        }
        // Success is returned whether or not autoConnect worked; only the message differs.
        val out = if (connected) "Paired & connected to Wireless ADB!" else "Paired! Tap Connect once Wireless Debugging is ON."
        Result.success(out)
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

    // ── Shell commands ───────────────────────────────────────────────────────

    /*
     * Runs shell commands over a local wireless ADB connection.
     */
    private fun ensureConnectedLocked(): Boolean {
        if (!isEnabled()) return false
        if (runCatching { getManager().isConnected() }.getOrDefault(false)) return true
        if (!isPaired()) return false
        return runCatching { getManager().autoConnect(context, 5000L) }.getOrDefault(false)
    }

    private suspend fun whitelistLinuxTerminalQuietly() {
        // Best-effort: reduce probability of background execution restrictions affecting Linux Terminal (pkg: com.android.virtualization.terminal).
        // Failures are ignored.
        runCatching {
            val cmd =
                """
                if pm path com.android.virtualization.terminal >/dev/null 2>&1; then
                  dumpsys deviceidle whitelist +com.android.virtualization.terminal 2>/dev/null || true
                  cmd appops set com.android.virtualization.terminal RUN_IN_BACKGROUND allow 2>/dev/null || true
                  cmd appops set com.android.virtualization.terminal RUN_ANY_IN_BACKGROUND allow 2>/dev/null || true
                  am set-standby-bucket com.android.virtualization.terminal active 2>/dev/null || true
                fi
                """.trimIndent()
            execShell(cmd, timeoutMs = 8000L)
        }
    }

    suspend fun execShell(command: String, timeoutMs: Long = 15000L): ShellResult = withContext(Dispatchers.IO) {
        if (!isEnabled()) {
            return@withContext ShellResult(ok = false, rc = -1, stdout = "", stderr = "", error = "Local Wireless ADB is disabled in Settings")
        }
        val cmd = command.trim()
        if (cmd.isEmpty()) {
            return@withContext ShellResult(ok = false, rc = -1, stdout = "", stderr = "", error = "command is empty")
        }

        val deadline = timeoutMs.coerceIn(1000L, 120000L)
        appendAudit("EXEC: $cmd")

        synchronized(connLock) {
            if (!ensureConnectedLocked()) {
                val msg = "Wireless ADB not connected. Pair/Connect in Settings (requires Wi-Fi & Wireless Debugging ON)."
                lastError = msg
                return@withContext ShellResult(ok = false, rc = -1, stdout = "", stderr = "", error = msg)
            }

            return@synchronized try {
                // Merge stderr into stdout and append the exit code marker. The newline ends a
                // trailing comment in the command before the closing parenthesis.
                val c = "($cmd\n) 2>&1; printf '\\n${RC_MARKER}%d__\\n' $?"
                val stream: AdbStream = getManager().openStream("shell:$c")

                val out = ByteArrayOutputStream()
                val worker =
                    Thread {
                        try {
                            stream.openInputStream().use { input ->
                                val buf = ByteArray(8192)
                                while (true) {
                                    val n = input.read(buf)
                                    if (n <= 0) break
                                    if (out.size() < MAX_OUTPUT_BYTES) {
                                        out.write(buf, 0, minOf(n, MAX_OUTPUT_BYTES - out.size()))
                                    }
                                }
                            }
                        } catch (_: Exception) {
                        }
                    }
                worker.start()
                worker.join(deadline)
                val timedOut = worker.isAlive
                runCatching { stream.close() }

                if (timedOut) {
                    worker.interrupt()
                    val outStr = out.toString(StandardCharsets.UTF_8.name())
                    ShellResult(ok = false, rc = 124, stdout = outStr, stderr = "", error = "Command timed out after $deadline")
                } else {
                    val outStr = out.toString(StandardCharsets.UTF_8.name())
                    val idx = outStr.lastIndexOf(RC_MARKER)
                    val rc =
                        if (idx < 0) {
                            0
                        } else {
                            val tail = outStr.substring(idx + RC_MARKER.length)
                            val end = tail.indexOf("__")
                            if (end > 0) tail.substring(0, end).trim().toIntOrNull() ?: 0 else 0
                        }
                    val cleaned = if (idx < 0) outStr.trimEnd() else outStr.substring(0, idx).trimEnd()
                    lastError = null
                    appendAudit("RESULT rc=$rc len=${cleaned.length}")
                    ShellResult(ok = rc == 0, rc = rc, stdout = cleaned, stderr = "")
                }
            } catch (e: Exception) {
                // Best-effort: force reconnect on next call.
                runCatching { getManager().disconnect() }
                val msg = e.message ?: e.javaClass.simpleName
                lastError = msg
                appendAudit("ERROR: $msg")
                ShellResult(ok = false, rc = -1, stdout = "", stderr = "", error = msg)
            }
        }
    }

    /**
     * Self-install an APK and relaunch the app.
     */
    suspend fun selfInstallApkAndRelaunch(apkFile: File): Result<String> = withContext(Dispatchers.IO) {
        installApkAndRelaunch(apkFile)
    }

    /*
     * Updates the running app from an APK over the local ADB link. After checking the file and that
     * ADB is enabled, it stages the APK at a fixed /data/local/tmp path via stageFileViaAdb. It then
     * starts a background shell that installs it, logs the output and exit code, deletes the staged
     * copy and launches MainActivity. The method returns once that shell has started, so the install
     * result appears only in the log file.
     */
    private suspend fun installApkAndRelaunch(apkFile: File): Result<String> =
        withContext(Dispatchers.IO) {
        // Files under 1024 bytes are rejected before any ADB work starts.
        if (!apkFile.exists() || apkFile.length() < 1024) {
            return@withContext Result.failure(IllegalArgumentException("APK file missing or too small"))
        }
        if (!isEnabled()) {
            return@withContext Result.failure(IllegalStateException("Local Wireless ADB is disabled"))
        }
        val stagePath = "/data/local/tmp/methings_self_update.apk"
        val logPath = "/data/local/tmp/methings_self_update.log"
        val bytes = apkFile.length()
        appendAudit("SELF_UPDATE start bytes=$bytes file=${apkFile.name}")

        val staged = stageFileViaAdb(apkFile, stagePath)
        // A staging failure is returned unchanged, so getOrThrow below only runs on success.
        staged.exceptionOrNull()?.let { return@withContext Result.failure(it) }
        val stagedBytes = staged.getOrThrow()

        val pkg = context.packageName
        val main = "jp.dordenex.methings.ui.MainActivity"
        // Fully detached install task survives process/ADB session death.
        val detach =
            buildString {
                append("nohup sh -c '")
                // The short sleep lets this execShell call return first. In pm install, -r replaces the
                // installed package and -d allows a lower version code.
                append("sleep 1.2; ")
                append("pm install -r -d ")
                append(stagePath)
                append(" >")
                append(logPath)
                append(" 2>&1; ")
                // The backslash keeps Kotlin from templating $, so the shell itself expands $? into RC.
                append("RC=\$?; ")
                append("echo EXIT=\$RC >>")
                append(logPath)
                append("; ")
                append("rm -f ")
                append(stagePath)
                append("; ")
                append("sleep 0.6; ")
                append("am start -n ")
                append(pkg)
                append("/")
                append(main)
                append(" >>")
                append(logPath)
                append(" 2>&1")
                append("' </dev/null >/dev/null 2>&1 &")
            }
        val launched = execShell(detach, 8_000)
        if (!launched.ok) {
            return@withContext Result.failure(
                IllegalStateException("Failed to launch detached updater: ${launched.error ?: launched.stdout}")
            )
        }
        appendAudit("SELF_UPDATE detached launched staged=$stagedBytes")
        Result.success(
            "Detached self-update started ($stagedBytes bytes). App will restart automatically in ~5-15s."
        )
    }

    /*
     * Copies a local file to a path reached through the ADB shell by first staging it in the app's
     * external files directory and then running a shell `cp` into place. The byte count is checked
     * three times: the local length, the staged copy, and the remote file as reported by the shell.
     * Every outcome is returned as a Result, never thrown.
     */
    /**
     * On success the Result holds the remote byte count, which then equals the local length.
     */
    private suspend fun stageFileViaAdb(localFile: File, remotePath: String): Result<Long> {
        val expectedBytes = localFile.length()
        // length() gives 0 for a missing file too, so both cases stop here.
        if (expectedBytes <= 0L) {
            return Result.failure(IllegalStateException("Local file is empty: ${localFile.name}"))
        }

        // Stage via the external files dir, then `cp` into the remote path over the ADB shell.
        val extDir = context.getExternalFilesDir(null)
            ?: return Result.failure(IllegalStateException("External files directory unavailable"))
        extDir.mkdirs()
        val extFile = File(extDir, "adb_stage_${System.currentTimeMillis()}.apk")
        // Escape single quotes so the paths stay inside their single-quoted shell arguments.
        val quotedExtPath = extFile.absolutePath.replace("'", "'\\''")
        // For example, a'b becomes a'\''b, which the shell joins back into a'b.
        val quotedRemotePath = remotePath.replace("'", "'\\''")

        return try {
            FileInputStream(localFile).use { input ->
                FileOutputStream(extFile).use { output ->
                    input.copyTo(output, bufferSize = 64 * 1024)
                }
            }
            if (extFile.length() != expectedBytes) {
                // Early returns inside try still pass through finally, so the staged file is
                // removed.
                return Result.failure(
                    IllegalStateException(
                        "Temp stage copy size mismatch: expected=$expectedBytes got=${extFile.length()}"
                    )
                )
            }

            val cpRes = execShell("cp '$quotedExtPath' '$quotedRemotePath' && chmod 644 '$quotedRemotePath'", timeoutMs = 60000)
            if (!cpRes.ok) {
                return Result.failure(IllegalStateException("ADB cp failed: ${cpRes.error ?: cpRes.stdout}"))
            }

            val verify = execShell("stat -c %s '$quotedRemotePath' 2>/dev/null || wc -c < '$quotedRemotePath'", timeoutMs = 8000)
            // Output that is not a number becomes -1, which can never match the positive expected
            // size.
            val stagedBytes = verify.stdout.trim().toLongOrNull() ?: -1L
            if (stagedBytes != expectedBytes) {
                // Removes the remote file whose size did not match.
                execShell("rm -f '$quotedRemotePath'", timeoutMs = 5000)
                return Result.failure(
                    IllegalStateException("Staged file size mismatch: expected=$expectedBytes got=$stagedBytes")
                )
            }
            Result.success(stagedBytes)
        } catch (e: Exception) {
            Result.failure(IllegalStateException("Failed to stage file via ADB: ${e.message}", e))
        } finally {
            // runCatching keeps a failed delete from replacing the returned result.
            runCatching { extFile.delete() }
        }
    }

    // One-tap auto-setup over Wireless ADB: grants permissions, prepares Termux or the
    // Linux Terminal backend, sets up the Ubuntu base and installs the selected CLIs,
    // reporting progress through the auto-setup fields.
    suspend fun runOneTapAutoSetup(
        termuxBootstrap: TermuxBootstrapManager,
        selectedCliIds: List<String>
    ): Result<String> = withContext(Dispatchers.IO) {
        if (autoSetupRunning) return@withContext Result.failure(IllegalStateException("Auto-setup already running"))
        if (!isEnabled()) return@withContext Result.failure(IllegalStateException("Built-in Wireless ADB is disabled"))
        autoSetupRunning = true
        autoSetupDone = false
        autoSetupError = null
        autoSetupProgress = 5
        autoSetupLabel = "Connecting to Wireless ADB..."
        synchronized(setupLogLock) { autoSetupLogs.clear() }
        appendSetupLog("Auto-setup started (CLIs: ${if (selectedCliIds.isEmpty()) "none" else selectedCliIds.joinToString(",")})")
        return@withContext try {
            // 1. Ensure ADB is connected
            val connected = synchronized(connLock) { ensureConnectedLocked() }
            if (!connected) {
                val msg = "Wireless ADB not connected. Pair/Connect first."
                autoSetupError = msg
                appendSetupLog("ERROR: $msg")
                return@withContext Result.failure(IllegalStateException(msg))
            }
            appendSetupLog("Wireless ADB connected (UID 2000).")
            autoSetupProgress = 12

            // 2. Android permissions (includes Accessibility + Notification Listener)
            autoSetupLabel = "Granting Android permissions & services..."
            appendSetupLog("Granting Android permissions, AppOps, Accessibility, Notification Listener & battery whitelist...")
            val pkg = context.packageName
            val a11yComp = "$pkg/jp.dordenex.methings.accessibility.AgentAccessibilityService"
            val notifComp = "$pkg/jp.dordenex.methings.notification.AgentNotificationListener"
            val permCmd = """
                appops set $pkg ACCESS_RESTRICTED_SETTINGS allow 2>/dev/null || true
                appops set $pkg SYSTEM_ALERT_WINDOW allow 2>/dev/null || true
                appops set $pkg REQUEST_INSTALL_PACKAGES allow 2>/dev/null || true
                pm grant $pkg android.permission.CAMERA 2>/dev/null || true
                pm grant $pkg android.permission.ACCESS_FINE_LOCATION 2>/dev/null || true
                pm grant $pkg android.permission.ACCESS_COARSE_LOCATION 2>/dev/null || true
                pm grant $pkg android.permission.POST_NOTIFICATIONS 2>/dev/null || true
                pm grant $pkg android.permission.RECORD_AUDIO 2>/dev/null || true
                dumpsys deviceidle whitelist +$pkg 2>/dev/null || true
                CUR_A11Y=${'$'}(settings get secure enabled_accessibility_services 2>/dev/null | tr -d '\r\n')
                case ":${'$'}CUR_A11Y:" in
                  *":$a11yComp:"*) ;;
                  *)
                    if [ -z "${'$'}CUR_A11Y" ] || [ "${'$'}CUR_A11Y" = "null" ]; then
                      settings put secure enabled_accessibility_services "$a11yComp"
                    else
                      settings put secure enabled_accessibility_services "${'$'}CUR_A11Y:$a11yComp"
                    fi
                    ;;
                esac
                settings put secure accessibility_enabled 1 2>/dev/null || true
                CUR_NL=${'$'}(settings get secure enabled_notification_listeners 2>/dev/null | tr -d '\r\n')
                case ":${'$'}CUR_NL:" in
                  *":$notifComp:"*) ;;
                  *)
                    if [ -z "${'$'}CUR_NL" ] || [ "${'$'}CUR_NL" = "null" ]; then
                      settings put secure enabled_notification_listeners "$notifComp"
                    else
                      settings put secure enabled_notification_listeners "${'$'}CUR_NL:$notifComp"
                    fi
                    ;;
                esac
                device_config set_sync_disabled_for_tests persistent 2>/dev/null || true
                device_config put activity_manager max_phantom_processes 2147483647 2>/dev/null || true
                settings put global settings_enable_monitor_phantom_procs false 2>/dev/null || true
                echo PERMS_OK
            """.trimIndent()
            execShell(permCmd, timeoutMs = 20000)
            appendSetupLog("Android permissions & services configured.")

            // 3. Selected CLIs
            val selectedClis = selectedCliIds.mapNotNull { id ->
                CliHarness.entries.find { it.id == id }
            }.distinct()

            val backend = termuxBootstrap.status.value.backend
            val termuxPath = backend != LinuxBackend.LINUX_TERMINAL
            
            if (termuxPath) {
                autoSetupProgress = 22
                autoSetupLabel = "Checking Termux..."
                val termuxCheck = execShell("pm list packages com.termux", timeoutMs = 8000)
                val termuxInstalled = termuxCheck.stdout.contains("package:com.termux")

                if (!termuxInstalled) {
                    autoSetupLabel = "Downloading official Termux arm64 APK..."
                    appendSetupLog("Termux not installed. Downloading official GitHub arm64 APK...")
                    var apkUrl = System.getProperty("methings.github.url", "https://github.com") + "/termux/termux-app/releases/download/v0.118.1/termux-app_v0.118.1+github-debug_arm64-v8a.apk"
                    runCatching {
                        val apiReq = Request.Builder()
                            .url(System.getProperty("methings.github.api.url", "https://api.github.com") + "/repos/termux/termux-app/releases/latest")
                            .header("User-Agent", "methings-auto-setup")
                            .build()
                        httpClient.newCall(apiReq).execute().use { resp ->
                            if (resp.isSuccessful) {
                                val body = resp.body?.string().orEmpty()
                                val assets = JSONObject(body).optJSONArray("assets")
                                if (assets != null) {
                                    for (i in 0 until assets.length()) {
                                        val asset = assets.optJSONObject(i) ?: continue
                                        val name = asset.optString("name", "")
                                        if (name.contains("arm64-v8a") && name.endsWith(".apk")) {
                                            val url = asset.optString("browser_download_url", "")
                                            if (url.startsWith("https://")) {
                                                apkUrl = url
                                                break
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    val tmpApk = File(context.cacheDir, "termux_auto_setup.apk")
                    val dlReq = Request.Builder()
                        .url(apkUrl)
                        .header("User-Agent", "methings-auto-setup")
                        .build()
                    httpClient.newCall(dlReq).execute().use { resp ->
                        if (!resp.isSuccessful) throw IllegalStateException("Termux download HTTP ${resp.code}")
                        resp.body!!.byteStream().use { input ->
                            FileOutputStream(tmpApk).use { output -> input.copyTo(output) }
                        }
                    }

                    // Verify ZIP magic bytes
                    val header = ByteArray(2)
                    val headerRead = FileInputStream(tmpApk).use { it.read(header) }
                    if (tmpApk.length() < 1_000_000L || headerRead < 2 || header[0] != 0x50.toByte() || header[1] != 0x4B.toByte()) {
                        val sz = tmpApk.length()
                        runCatching { tmpApk.delete() }
                        throw IllegalStateException("Downloaded Termux APK is invalid (size=$sz bytes, url=$apkUrl)")
                    }
                    appendSetupLog("Downloaded Termux APK (${tmpApk.length() / 1024 / 1024} MB). Installing silently...")
                    autoSetupProgress = 32
                    autoSetupLabel = "Installing Termux silently via ADB..."

                    val remoteTermux = "/data/local/tmp/methings_termux_setup.apk"
                    val staged = stageFileViaAdb(tmpApk, remoteTermux)
                    runCatching { tmpApk.delete() }
                    if (staged.isFailure) {
                        throw staged.exceptionOrNull() ?: IllegalStateException("Failed to stage Termux APK")
                    }
                    val instRes = execShell(
                        "pm install -r -g $remoteTermux; RC=\$?; rm -f $remoteTermux; exit \$RC",
                        timeoutMs = 60000
                    )
                    if (!instRes.ok) throw IllegalStateException("Termux pm install failed: ${instRes.stdout}")
                    appendSetupLog("Termux installed successfully.")
                } else {
                    appendSetupLog("Termux already installed (skipped).")
                }

                autoSetupProgress = 38
                autoSetupLabel = "Configuring Termux external-apps & permissions..."
                val termuxCfgCmd = """
                    pm grant $pkg com.termux.permission.RUN_COMMAND 2>/dev/null || true
                    dumpsys deviceidle whitelist +com.termux 2>/dev/null || true
                    run-as com.termux sh -c 'mkdir -p /data/data/com.termux/files/home/.termux; (grep -qxF "allow-external-apps=true" /data/data/com.termux/files/home/.termux/termux.properties 2>/dev/null || echo "allow-external-apps=true" >> /data/data/com.termux/files/home/.termux/termux.properties)' 2>/dev/null || true
                    am force-stop com.termux 2>/dev/null || true
                    echo TERMUX_CFG_OK
                """.trimIndent()
                execShell(termuxCfgCmd, timeoutMs = 15000)

                // Verify Termux bootstrap is ready
                val bashCmd = "run-as com.termux test -x /data/data/com.termux/files/usr/bin/bash && echo BASH_READY"
                var bashReady = execShell(bashCmd, timeoutMs = 8000).stdout.contains("BASH_READY")

                if (!bashReady) {
                    autoSetupProgress = 42
                    autoSetupLabel = "Initializing Termux bootstrap (auto-returning)..."
                    appendSetupLog("Launching Termux once to unpack usr/bin/bash bootstrap...")
                    execShell("am start -n com.termux/.app.TermuxActivity", timeoutMs = 8000)
                    var unpacked = false
                    for (i in 0 until 30) {
                        delay(1500)
                        if (execShell(bashCmd, timeoutMs = 6000).stdout.contains("BASH_READY")) {
                            unpacked = true
                            break
                        }
                    }
                    if (!unpacked) throw IllegalStateException("Termux bootstrap did not complete in time. Open Termux once and retry Auto-Setup.")
                    delay(1200)
                    // Return to me.things immediately
                    execShell(
                        "run-as com.termux sh -c 'mkdir -p /data/data/com.termux/files/home/.termux; (grep -qxF \"allow-external-apps=true\" /data/data/com.termux/files/home/.termux/termux.properties 2>/dev/null || echo \"allow-external-apps=true\" >> /data/data/com.termux/files/home/.termux/termux.properties)' 2>/dev/null || true; am start -n $pkg/jp.dordenex.methings.ui.MainActivity",
                        timeoutMs = 10000
                    )
                    delay(800)
                    appendSetupLog("Termux bootstrap unpacked & returned to me.things.")
                } else {
                    appendSetupLog("Termux bootstrap & external-apps ready (skipped).")
                }

                termuxBootstrap.markExternalAppsReadyManually()
                termuxBootstrap.refreshStatus()

                // 5. Ubuntu base
                autoSetupProgress = 48
                val termuxState = termuxBootstrap.status.value
                if (termuxState.baseUbuntuReady) {
                    appendSetupLog("Ubuntu base environment already ready (skipped).")
                } else {
                    if (termuxState.runningJobLabel == null) {
                        autoSetupLabel = "Installing Ubuntu base environment..."
                        appendSetupLog("Starting Ubuntu base environment setup (proot-distro + Node.js)...")
                        val installRes = termuxBootstrap.installBaseUbuntu()
                        if (installRes.isFailure) throw IllegalStateException("Ubuntu setup failed to start: ${installRes.exceptionOrNull()?.message}")
                    } else {
                        appendSetupLog("Ubuntu setup already in progress; waiting...")
                    }
                    var lastUbuntuLog = ""
                    val until = System.currentTimeMillis() + 720_000
                    while (System.currentTimeMillis() < until) {
                        delay(1500)
                        val st = termuxBootstrap.status.value
                        val currentLabel = st.runningJobLabel ?: st.statusText
                        if (currentLabel.isNotBlank() && currentLabel != lastUbuntuLog) {
                            lastUbuntuLog = currentLabel
                            autoSetupLabel = currentLabel
                            appendSetupLog(currentLabel)
                        }
                        if (st.jobProgress > 0) {
                            autoSetupProgress = 48 + (st.jobProgress * 22 / 100)
                        }
                        if (st.baseUbuntuReady && st.runningJobLabel == null) {
                            appendSetupLog("Ubuntu base environment ready!")
                            break
                        }
                        if (st.runningJobLabel == null && !st.baseUbuntuReady) {
                            throw IllegalStateException(st.errorText ?: "Ubuntu base setup stopped unexpectedly.")
                        }
                    }
                    if (!termuxBootstrap.status.value.baseUbuntuReady) {
                        throw IllegalStateException("Ubuntu base setup timed out.")
                    }
                }
            } else {
                autoSetupProgress = 35
                autoSetupLabel = "Checking Android Linux Terminal..."
                appendSetupLog("Backend = Linux Terminal (AVF). Whitelisting terminal app...")
                
                val avfTerm = "com.android.virtualization.terminal"
                execShell(
                    "dumpsys deviceidle whitelist +$avfTerm 2>/dev/null || true; " +
                    "cmd appops set $avfTerm RUN_IN_BACKGROUND allow 2>/dev/null || true; " +
                    "cmd appops set $avfTerm RUN_ANY_IN_BACKGROUND allow 2>/dev/null || true; " +
                    "am set-standby-bucket $avfTerm active 2>/dev/null || true",
                    timeoutMs = 8000
                )
                
                val avfProbe = termuxBootstrap.probeLinuxTerminal()
                termuxBootstrap.refreshStatus()
                if (!avfProbe) {
                    autoSetupProgress = 50
                    autoSetupLabel = "Waiting for Linux Terminal connection..."
                    appendSetupLog("Linux Terminal runner not reachable yet. Complete one-time setup in Linux Terminal.")
                    appendAudit("AUTO_SETUP perms ok, waiting linux_terminal")
                    return@withContext Result.success("Permissions granted. Connect Linux Terminal to install CLIs.")
                }
                appendSetupLog("Linux Terminal connected!")
            }

            // 6. CLI installs
            autoSetupProgress = 72
            termuxBootstrap.syncRealCliStates(force = true)
            delay(800)

            if (selectedClis.isNotEmpty()) {
                val cliCount = selectedClis.size
                val progressPerCli = 26 / cliCount.coerceAtLeast(1)
                for ((idx, harness) in selectedClis.withIndex()) {
                    val cliBase = 72 + (idx * progressPerCli)
                    autoSetupProgress = cliBase
                    if (termuxBootstrap.status.value.installedClis.contains(harness)) {
                        appendSetupLog("${harness.displayName}: already installed (skipped).")
                        continue
                    }
                    autoSetupLabel = "Installing ${harness.displayName}..."
                    appendSetupLog("Installing ${harness.displayName}...")
                    val res = termuxBootstrap.installCli(harness)
                    if (res.isFailure) throw IllegalStateException("${harness.displayName} install failed to start: ${res.exceptionOrNull()?.message}")
                    
                    var lastLabel = ""
                    val until = System.currentTimeMillis() + 480_000
                    while (System.currentTimeMillis() < until) {
                        delay(1500)
                        val st = termuxBootstrap.status.value
                        val currentLabel = st.runningJobLabel ?: st.statusText
                        if (currentLabel.isNotBlank() && currentLabel != lastLabel) {
                            lastLabel = currentLabel
                            autoSetupLabel = currentLabel
                            appendSetupLog(currentLabel)
                        }
                        if (st.jobProgress > 0) {
                            autoSetupProgress = cliBase + (st.jobProgress * progressPerCli / 100)
                        }
                        if (st.installingCli == null && st.runningJobLabel == null) {
                            if (st.installedClis.contains(harness)) {
                                appendSetupLog("${harness.displayName} installed successfully!")
                                break
                            } else {
                                throw IllegalStateException(st.errorText ?: "${harness.displayName} installation did not complete.")
                            }
                        }
                    }
                    if (!termuxBootstrap.status.value.installedClis.contains(harness)) {
                        throw IllegalStateException("${harness.displayName} install timed out.")
                    }
                }
                if (termuxBootstrap.status.value.authenticatedClis.isEmpty()) {
                    termuxBootstrap.selectActiveCli(selectedClis.first())
                }
            }

            autoSetupProgress = 100
            autoSetupDone = true
            autoSetupLabel = "Setup complete!"
            appendSetupLog("All setup steps completed!")
            appendAudit("AUTO_SETUP completed clis=${selectedClis.joinToString(",") { it.id }}")
            Result.success("1-Tap Auto-Setup complete!")
        } catch (e: Exception) {
            val msg = e.message ?: e.javaClass.simpleName
            autoSetupError = msg
            appendSetupLog("ERROR: $msg")
            appendAudit("AUTO_SETUP error: $msg")
            Result.failure(e)
        } finally {
            autoSetupRunning = false
        }
    }

    fun getStatusJson(): JSONObject {
        return JSONObject().apply {
            val paired = isPaired()
            val connected = isConnected()
            val enabled = isEnabled()
            put("paired", paired)
            put("connected", connected)
            put("enabled", enabled)
            // Convenience for UI: pairing is optional if a connection already exists.
            put("ready", enabled && connected)
            put("discovered_pairing_port", discoveredPairingPort.get())
            put("last_error", lastError ?: JSONObject.NULL)
            put("auto_setup_running", autoSetupRunning)
            put("auto_setup_done", autoSetupDone)
            put("auto_setup_progress", autoSetupProgress)
            put("auto_setup_label", autoSetupLabel ?: JSONObject.NULL)
            put("auto_setup_error", autoSetupError ?: JSONObject.NULL)
            val arr = JSONArray()
            synchronized(setupLogLock) {
                for (ln in autoSetupLogs) arr.put(ln)
            }
            put("auto_setup_logs", arr)
        }
    }

    private fun appendAudit(line: String) {
        runCatching {
            val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            auditLogFile.appendText("[$ts] $line\n")
            if (auditLogFile.length() > 128 * 1024) {
                val tail = auditLogFile.readText().takeLast(64 * 1024)
                auditLogFile.writeText(tail)
            }
        }
    }

    private fun loadOrCreateKeyPair(): Pair<PrivateKey, Certificate> {
        val privFile = File(keyDir, "adbkey.pk8")
        val certFile = File(keyDir, "adbkey.crt")
        if (privFile.exists() && certFile.exists()) {
            runCatching {
                val kf = KeyFactory.getInstance("RSA")
                val priv = kf.generatePrivate(PKCS8EncodedKeySpec(privFile.readBytes()))
                val cf = CertificateFactory.getInstance("X.509")
                val cert = cf.generateCertificate(ByteArrayInputStream(certFile.readBytes()))
                return priv to cert
            }
        }

        val kpg = KeyPairGenerator.getInstance("RSA")
        kpg.initialize(2048, SecureRandom())
        val kp = kpg.generateKeyPair()

        val certDer = buildSelfSignedX509Der(kp.private, kp.public.encoded)
        privFile.writeBytes(kp.private.encoded)
        certFile.writeBytes(certDer)

        val cf = CertificateFactory.getInstance("X.509")
        val cert = cf.generateCertificate(ByteArrayInputStream(certDer))
        return kp.private to cert
    }

    // --- Minimal DER/X509 generator (self-signed) ---

    private fun derLen(len: Int): ByteArray {
        return when {
            len < 128 -> byteArrayOf(len.toByte())
            len < 256 -> byteArrayOf(0x81.toByte(), len.toByte())
            len < 65536 -> byteArrayOf(0x82.toByte(), (len shr 8).toByte(), len.toByte())
            else -> byteArrayOf()
        }
    }

    private fun derTlv(tag: Int, vararg parts: ByteArray): ByteArray {
        val valueLen = parts.sumOf { it.size }
        val out = ByteArrayOutputStream(valueLen + 4)
        out.write(tag)
        out.write(derLen(valueLen))
        parts.forEach { out.write(it) }
        return out.toByteArray()
    }

    private fun derInt(v: BigInteger): ByteArray {
        return derTlv(0x02, v.toByteArray())
    }

    private fun derUtcTime(date: Date): ByteArray {
        val fmt = SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        val s = fmt.format(date)
        return derTlv(0x17, s.toByteArray(StandardCharsets.US_ASCII))
    }

    private fun buildSelfSignedX509Der(privateKey: PrivateKey, publicKeySpkiDer: ByteArray): ByteArray {
        val sigAlg = derTlv(0x30, derTlv(0x06, SHA256_WITH_RSA_OID), byteArrayOf(0x05, 0x00))

        // Name: me.things
        val atv = derTlv(
            0x30,
            derTlv(0x06, byteArrayOf(0x55, 0x04, 0x03)),
            derTlv(0x0C, "me.things".toByteArray(StandardCharsets.UTF_8))
        )
        val rdn = derTlv(0x31, atv)
        val name = derTlv(0x30, rdn)

        val serial = BigInteger(63, SecureRandom()).abs().add(BigInteger.ONE)
        val now = System.currentTimeMillis()
        val notBefore = Date(now - 24L * 60L * 60L * 1000L)
        val notAfter = Date(now + 3650L * 24L * 60L * 60L * 1000L)
        val validity = derTlv(0x30, derUtcTime(notBefore), derUtcTime(notAfter))

        // version [0] EXPLICIT INTEGER (2) => v3
        val version = derTlv(0xA0, derInt(BigInteger.valueOf(2)))

        val tbs = derTlv(
            0x30,
            version,
            derInt(serial),
            sigAlg,
            name,
            validity,
            name,
            publicKeySpkiDer
        )

        val sig = Signature.getInstance("SHA256withRSA")
        sig.initSign(privateKey)
        sig.update(tbs)
        val signature = sig.sign()

        val sigBits = derTlv(0x03, byteArrayOf(0x00), signature)
        return derTlv(0x30, tbs, sigAlg, sigBits)
    }

    data class ShellResult(
        val ok: Boolean,
        val rc: Int,
        val stdout: String,
        val stderr: String,
        val error: String? = null,
    )
}
