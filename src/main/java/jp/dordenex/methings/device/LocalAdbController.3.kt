package jp.dordenex.methings.device

import android.content.Context
import io.github.muntashirakon.adb.AdbStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs shell commands over a local wireless ADB connection.
 */
class LocalAdbController(private val context: Context) {
    companion object {
        private const val RC_MARKER = "__METHINGS_ADB_RC__"
    }

    private val connLock = Object()

    @Volatile private var lastError: String? = null

    private fun ensureConnectedLocked(): Boolean {
        if (!isEnabled()) return false
        if (runCatching { manager.isConnected() }.getOrDefault(false)) return true
        if (!isPaired()) return false
        return runCatching { manager.autoConnect(context, 5000L) }.getOrDefault(false)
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
                // Merge stderr into stdout and append the exit code marker.
                val c = "($cmd) 2>&1; printf '\\n${RC_MARKER}%d__\\n' $?"
                val stream: AdbStream = manager.openStream("shell:$c")

                val out = ByteArrayOutputStream()
                val worker =
                    Thread {
                        try {
                            stream.openInputStream().use { input ->
                                val buf = ByteArray(8192)
                                while (true) {
                                    val n = input.read(buf)
                                    if (n <= 0) break
                                    if (out.size() < 262_144) {
                                        out.write(buf, 0, minOf(n, 262_144 - out.size()))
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
                runCatching { manager.disconnect() }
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

}
