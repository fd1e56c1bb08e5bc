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
import io.github.muntashirakon.adb.android.AdbMdns
import java.io.File
import java.security.PrivateKey
import java.security.cert.Certificate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient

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
    private val connLock = Any()

    /**
     * Key loading runs on the first access to manager. If the initializer throws, lazy runs it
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
    private val manager: MethingsAdbManager get() = managerDelegate.value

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
    fun isConnected(): Boolean = runCatching { manager.isConnected }.getOrDefault(false)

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

}
