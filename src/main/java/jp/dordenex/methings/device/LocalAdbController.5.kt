package jp.dordenex.methings.device

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import jp.dordenex.methings.service.CliHarness
import jp.dordenex.methings.service.LinuxBackend
import jp.dordenex.methings.service.TermuxBootstrapManager
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

// One-tap auto-setup over Wireless ADB: grants permissions, prepares Termux or the
// Linux Terminal backend, sets up the Ubuntu base and installs the selected CLIs,
// reporting progress through the auto-setup fields.
class LocalAdbController(internal val context: Context) {

    internal val connLock = Any()
    private val httpClient = OkHttpClient()

    // ---- Async auto-setup progress ----
    @Volatile private var autoSetupRunning = false
    @Volatile private var autoSetupDone = false
    @Volatile private var autoSetupError: String? = null
    @Volatile private var autoSetupProgress = 0  // 0-100
    @Volatile private var autoSetupLabel: String? = null
    private val autoSetupLogs = ArrayDeque<String>(64)
    private val setupLogLock = Any()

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
                    var apkUrl = "https://github.com/termux/termux-app/releases/download/v0.118.1/termux-app_v0.118.1+github-debug_arm64-v8a.apk"
                    runCatching {
                        val apiReq = Request.Builder()
                            .url("https://api.github.com/repos/termux/termux-app/releases/latest")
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

    companion object

}
