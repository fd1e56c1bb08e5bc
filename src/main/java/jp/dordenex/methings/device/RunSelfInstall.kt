/*
 * Updates the running app from an APK over the local ADB link. After checking the file and that
 * ADB is enabled, it stages the APK at a fixed /data/local/tmp path via stageFileViaAdb. It then
 * starts a background shell that installs it, logs the output and exit code, deletes the staged
 * copy and launches MainActivity. The method returns once that shell has started, so the install
 * result appears only in the log file.
 */
package jp.dordenex.methings.device

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LocalAdbController.selfInstallApkAndRelaunch(apkFile: File): Result<String> =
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
