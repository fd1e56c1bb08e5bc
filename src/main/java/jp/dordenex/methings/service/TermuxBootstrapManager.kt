/*
 * Sets up and drives the Linux side of the external CLI harnesses. Termux runs every command: the
 * app sends RUN_COMMAND service intents to com.termux, and setup jobs report back through a
 * PendingIntent that Termux fills with stdout, stderr and the exit code. A chat turn starts a small
 * Node relay inside Termux's Ubuntu (proot-distro); the relay runs the CLI, posts each JSON line it
 * prints to the app's event route and ends with a done packet, so the launch call returns at once.
 * status holds every flag the setup screens, the runners and the one-tap setup read.
 */
package jp.dordenex.methings.service

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class TermuxBootstrapManager(private val context: Context) {

    private val prefs = context.getSharedPreferences("methings_v2_termux", Context.MODE_PRIVATE)
    private val httpClient = OkHttpClient()

    private val _status = MutableStateFlow(
        TermuxStatus(selectedCli = CliHarness.entries.find { it.id == prefs.getString(KEY_SELECTED, null) } ?: CliHarness.CLAUDE)
    )
    val status: StateFlow<TermuxStatus> = _status.asStateFlow()

    /** Callbacks of Termux commands still waiting for their result, keyed by job id. */
    private val pendingJobs = ConcurrentHashMap<String, (TermuxResult) -> Unit>()
    private val jobSeq = AtomicInteger()
    /**
     * Bumped when a setup job starts and when it ends, so a CLI sync that was launched before
     * either is dropped instead of writing stale flags over the job's.
     */
    @Volatile private var jobGeneration = 0
    @Volatile private var lastSyncAt = 0L

    private val resultReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            val id = intent.getStringExtra(EXTRA_JOB_ID) ?: return
            val callback = pendingJobs.remove(id) ?: return
            val result = TermuxResult.from(intent.getBundleExtra(RESULT_BUNDLE) ?: Bundle())
            // A command Termux ran proves external apps are allowed; its refusal says they are not.
            if (result.err == -1) {
                setExternalAppsReady(true)
            } else if (result.errmsg.contains("allow-external-apps")) {
                setExternalAppsReady(false)
            }
            callback(result)
        }
    }

    init {
        ContextCompat.registerReceiver(context, resultReceiver, IntentFilter(ACTION_JOB_RESULT), ContextCompat.RECEIVER_NOT_EXPORTED)
        refreshStatus()
    }

    /** Re-reads what Android knows (Termux installed, RUN_COMMAND granted) and the stored flags. */
    fun refreshStatus() {
        val pm = context.packageManager
        val termux = runCatching { pm.getPackageInfo(TERMUX_PACKAGE, 0) }.getOrNull()
        val terminalInstalled = runCatching { pm.getPackageInfo(LINUX_TERMINAL_PACKAGE, 0) }.isSuccess
        val granted = ContextCompat.checkSelfPermission(context, PERMISSION_RUN_COMMAND) == PackageManager.PERMISSION_GRANTED
        _status.update {
            it.copy(
                termuxInstalled = termux != null,
                termuxVersion = termux?.versionName,
                runCommandGranted = granted,
                externalAppsReady = prefs.getBoolean(KEY_EXTERNAL_APPS, false),
                baseUbuntuReady = prefs.getBoolean(KEY_UBUNTU, false),
                installedClis = readClis(KEY_INSTALLED),
                authenticatedClis = readClis(KEY_AUTHENTICATED),
                linuxTerminalInstalled = terminalInstalled,
            )
        }
    }

    /**
     * Asks Termux which CLIs are installed and signed in inside Ubuntu, and whether Ubuntu is
     * ready. Without force, a check made in the last 30 s is reused. Nothing runs while a setup
     * job does, or before Termux can take commands.
     */
    fun syncRealCliStates(force: Boolean) {
        val st = _status.value
        if (st.backend != LinuxBackend.TERMUX || !st.termuxInstalled || !st.runCommandGranted || st.runningJobLabel != null) return
        val now = SystemClock.elapsedRealtime()
        if (!force && lastSyncAt != 0L && now - lastSyncAt < SYNC_INTERVAL_MS) return
        lastSyncAt = now
        val generation = jobGeneration
        runTermux(BASH, listOf("-c", SYNC_SCRIPT), "me.things: CLI check") { res ->
            if (res.ok && generation == jobGeneration) applySync(res.stdout)
        }
    }

    fun markExternalAppsReadyManually() = setExternalAppsReady(true)

    /** Starts the Ubuntu base job; the result tells only whether Termux took the command. */
    fun installBaseUbuntu(): Result<Unit> =
        startSetupJob("Installing Ubuntu base (proot-distro + Node.js)...", UBUNTU_SCRIPT, null) { st, ok ->
            if (ok) prefs.edit().putBoolean(KEY_UBUNTU, true).apply()
            st.copy(baseUbuntuReady = st.baseUbuntuReady || ok)
        }

    /** Starts installing one CLI inside Ubuntu; it joins installedClis when the job succeeds. */
    fun installCli(cli: CliHarness): Result<Unit> =
        startSetupJob("Installing ${cli.displayName}...", installScript(cli), cli) { st, ok ->
            if (!ok) return@startSetupJob st
            val installed = st.installedClis + cli
            prefs.edit().putStringSet(KEY_INSTALLED, installed.map { it.id }.toSet()).apply()
            st.copy(installedClis = installed)
        }

    fun selectActiveCli(cli: CliHarness) {
        prefs.edit().putString(KEY_SELECTED, cli.id).apply()
        _status.update { it.copy(selectedCli = cli) }
    }

    /**
     * Checks whether Android's Linux Terminal app is installed and its runner answers at the
     * linux_terminal_url setting.
     */
    suspend fun probeLinuxTerminal(): Boolean = withContext(Dispatchers.IO) {
        val installed = runCatching { context.packageManager.getPackageInfo(LINUX_TERMINAL_PACKAGE, 0) }.isSuccess
        val url = System.getProperty("methings.linux_terminal_url") ?: DEFAULT_LINUX_TERMINAL_URL
        val info = if (!installed) null else runCatching {
            httpClient.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (resp.isSuccessful) resp.body?.string()?.trim().orEmpty() else null
            }
        }.getOrNull()
        _status.update { it.copy(linuxTerminalInstalled = installed, linuxTerminalReady = info != null, linuxTerminalInfo = info) }
        info != null
    }

    /**
     * Launches one chat turn and returns once Termux has taken it; the output arrives later as
     * events on the app's event route, ending with {"_methings_done": true, "rc", "stderr_tail"}.
     * textContent is already inside userText, as the runner builds it.
     */
    fun runCliChatTurn(
        harness: CliHarness,
        runId: String,
        userText: String,
        priorSessionId: String?,
        imageAssetName: String? = null,
        imageBase64Jpeg: String? = null,
        textContent: String? = null,
    ): Result<Unit> {
        val eventUrl = "$EVENT_ROUTE?run_id=${Uri.encode(runId)}&cli=${harness.id}"
        val args = listOf("login", "ubuntu", "--", "node", "-e", RELAY_JS, "methings-relay", runId, eventUrl) +
            cliCommand(harness, priorSessionId, imageBase64Jpeg != null, stream = true)
        return runTermux(PROOT_DISTRO, args, "me.things: ${harness.id} $runId", turnPayload(userText, imageAssetName, imageBase64Jpeg), null)
    }

    /** Stops every chat relay running in Ubuntu; each relay stops its CLI first. */
    fun cancelCliChatTurn() {
        runTermux(PROOT_DISTRO, listOf("login", "ubuntu", "--", "sh", "-c", KILL_RELAYS), "me.things: cancel", null, null)
    }

    /**
     * Asks the signed-in CLI about one image and returns its plain answer, or null when no CLI is
     * ready, the command fails or no answer comes within 90 s.
     */
    suspend fun runFastVisionCheck(prompt: String, imageB64: String?): String? {
        val st = _status.value
        val cli = (if (st.authenticatedClis.contains(st.selectedCli)) st.selectedCli else st.authenticatedClis.firstOrNull()) ?: return null
        if (!st.linuxReady) return null
        val runId = "vision${jobSeq.incrementAndGet()}"
        val args = listOf("login", "ubuntu", "--", "node", "-e", RELAY_JS, "methings-vision", runId, "-") +
            cliCommand(cli, null, imageB64 != null, stream = false)
        val deferred = CompletableDeferred<String>()
        val launched = runTermux(PROOT_DISTRO, args, "me.things: vision", turnPayload(prompt, "frame.jpg", imageB64)) { res ->
            if (res.ok) deferred.complete(res.stdout.trim()) else deferred.completeExceptionally(IllegalStateException(res.error))
        }
        if (launched.isFailure) return null
        return try {
            withTimeoutOrNull(VISION_TIMEOUT_MS) { awaitVisionResult(deferred) }
        } catch (e: IllegalStateException) {
            null
        }
    }

    /**
     * Downloads the Termux APK from the termux_apk_url setting, with its progress in
     * status.downloadProgress, then opens Android's installer on it.
     */
    suspend fun downloadAndInstallTermux() = withContext(Dispatchers.IO) {
        val url = System.getProperty("methings.termux_apk_url") ?: DEFAULT_TERMUX_APK_URL
        _status.update { it.copy(downloadProgress = 0, errorText = null, statusText = "Downloading Termux...") }
        try {
            val apk = File(File(context.cacheDir, "termux").apply { mkdirs() }, "termux.apk")
            httpClient.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) throw IllegalStateException("Termux download HTTP ${resp.code}")
                val body = resp.body ?: throw IllegalStateException("Termux download returned no body")
                val total = body.contentLength()
                body.byteStream().use { input ->
                    FileOutputStream(apk).use { output ->
                        val buf = ByteArray(64 * 1024)
                        var done = 0L
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            output.write(buf, 0, n)
                            done += n
                            if (total > 0) _status.update { it.copy(downloadProgress = (done * 100 / total).toInt()) }
                        }
                    }
                }
            }
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apk)
            context.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
            _status.update { it.copy(downloadProgress = null, statusText = "Termux downloaded; confirm the install.") }
        } catch (e: Exception) {
            _status.update { it.copy(downloadProgress = null, errorText = "Termux download failed: ${e.message ?: e.javaClass.simpleName}") }
        }
    }

    /**
     * Sets the job label before the command goes out and clears it in the same update that sets
     * the job's ready flag, so a poller never sees the label gone with the flag still unset.
     */
    private fun startSetupJob(
        label: String,
        script: String,
        cli: CliHarness?,
        finish: (TermuxStatus, Boolean) -> TermuxStatus,
    ): Result<Unit> {
        val running = _status.value.runningJobLabel
        if (running != null) return Result.failure(IllegalStateException("Another setup job is running: $running"))
        jobGeneration++
        _status.update { it.copy(runningJobLabel = label, installingCli = cli, jobProgress = 5, busy = true, statusText = label, errorText = null) }
        val launched = runTermux(BASH, listOf("-c", script), "me.things: $label") { res ->
            jobGeneration++
            _status.update {
                finish(it, res.ok).copy(
                    runningJobLabel = null,
                    installingCli = null,
                    jobProgress = if (res.ok) 100 else 0,
                    busy = false,
                    statusText = if (res.ok) label.removeSuffix("...") + ": done" else it.statusText,
                    errorText = if (res.ok) null else res.error,
                )
            }
        }
        launched.exceptionOrNull()?.let { e ->
            _status.update { it.copy(runningJobLabel = null, installingCli = null, jobProgress = 0, busy = false, errorText = e.message) }
        }
        return launched
    }

    /**
     * Sends one RUN_COMMAND intent to Termux. With onResult, Termux answers through a PendingIntent
     * to resultReceiver. The result is a failure when Android refuses the intent, for example
     * without the RUN_COMMAND permission or with Termux missing.
     */
    private fun runTermux(
        path: String,
        args: List<String>,
        label: String,
        stdin: String? = null,
        onResult: ((TermuxResult) -> Unit)?,
    ): Result<Unit> {
        val intent = Intent(ACTION_RUN_COMMAND)
            .setClassName(TERMUX_PACKAGE, RUN_COMMAND_SERVICE)
            .putExtra(EXTRA_COMMAND_PATH, path)
            .putExtra(EXTRA_ARGUMENTS, args.toTypedArray())
            .putExtra(EXTRA_WORKDIR, TERMUX_HOME)
            .putExtra(EXTRA_BACKGROUND, true)
            .putExtra(EXTRA_COMMAND_LABEL, label)
        if (stdin != null) intent.putExtra(EXTRA_STDIN, stdin)
        var jobId: String? = null
        if (onResult != null) {
            val seq = jobSeq.incrementAndGet()
            jobId = "job$seq"
            pendingJobs[jobId] = onResult
            val reply = Intent(ACTION_JOB_RESULT).setPackage(context.packageName).putExtra(EXTRA_JOB_ID, jobId)
            val flags = PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_UPDATE_CURRENT
            intent.putExtra(EXTRA_PENDING_INTENT, PendingIntent.getBroadcast(context, seq, reply, flags))
        }
        return try {
            context.startService(intent) ?: throw IllegalStateException("Termux is not installed")
            Result.success(Unit)
        } catch (e: Exception) {
            jobId?.let { pendingJobs.remove(it) }
            Result.failure(IllegalStateException("Termux did not take the command: ${e.message ?: e.javaClass.simpleName}", e))
        }
    }

    private fun applySync(stdout: String) {
        val lines = stdout.lines().map { it.trim() }
        val ubuntu = "ubuntu=1" in lines
        val installed = CliHarness.entries.filter { "installed=${it.id}" in lines }.toSet()
        val authenticated = CliHarness.entries.filter { "auth=${it.id}" in lines && it in installed }.toSet()
        val versions = CliHarness.entries.mapNotNull { cli ->
            lines.find { it.startsWith("version=${cli.id}=") }?.let { cli to it.substringAfter("version=${cli.id}=") }
        }.toMap()
        prefs.edit()
            .putBoolean(KEY_UBUNTU, ubuntu)
            .putStringSet(KEY_INSTALLED, installed.map { it.id }.toSet())
            .putStringSet(KEY_AUTHENTICATED, authenticated.map { it.id }.toSet())
            .apply()
        _status.update {
            it.copy(baseUbuntuReady = ubuntu, installedClis = installed, authenticatedClis = authenticated, cliVersions = versions)
        }
    }

    private fun setExternalAppsReady(ready: Boolean) {
        prefs.edit().putBoolean(KEY_EXTERNAL_APPS, ready).apply()
        _status.update { it.copy(externalAppsReady = ready) }
    }

    private fun readClis(key: String): Set<CliHarness> {
        val ids = prefs.getStringSet(key, emptySet()) ?: emptySet()
        return CliHarness.entries.filter { it.id in ids }.toSet()
    }

    /** The JSON the relay reads on stdin: the prompt, and the image it saves for the CLI. */
    private fun turnPayload(prompt: String, imageName: String?, imageB64: String?): String {
        val payload = JSONObject().put("mcp_url", MCP_URL)
        if (imageB64 != null) {
            payload.put("image_b64", imageB64).put("image_name", imageName ?: "image.jpg")
            payload.put("prompt", "$prompt\n\n[Attached image: @IMAGE@]")
        } else {
            payload.put("prompt", prompt)
        }
        return payload.toString()
    }

    /**
     * The command line of one CLI turn. The relay puts the saved image's path in place of
     * @IMAGE@ and the prompt in place of @PROMPT@; without @PROMPT@ the prompt goes to stdin.
     */
    private fun cliCommand(harness: CliHarness, sessionId: String?, hasImage: Boolean, stream: Boolean): List<String> {
        val resume = !sessionId.isNullOrBlank()
        return when (harness) {
            CliHarness.CLAUDE -> buildList {
                addAll(listOf("claude", "-p", "--dangerously-skip-permissions"))
                if (stream) addAll(listOf("--output-format", "stream-json", "--verbose", "--mcp-config", CLAUDE_MCP_CONFIG))
                if (resume) addAll(listOf("--resume", sessionId))
            }
            CliHarness.CODEX -> buildList {
                addAll(listOf("codex", "exec", "--skip-git-repo-check", "--dangerously-bypass-approvals-and-sandbox"))
                if (stream) addAll(listOf("--json", "-c", "mcp_servers.methings.url=\"$MCP_URL\""))
                if (hasImage) addAll(listOf("-i", "@IMAGE@"))
                if (resume) addAll(listOf("resume", sessionId))
                add("-")
            }
            CliHarness.ANTIGRAVITY -> buildList {
                addAll(listOf("agy", "-p", "@PROMPT@", "--dangerously-skip-permissions"))
                if (stream) addAll(listOf("--output-format", "stream-json"))
                if (resume) addAll(listOf("--conversation", sessionId))
            }
        }
    }

    private fun installScript(cli: CliHarness): String {
        val inUbuntu = when (cli) {
            CliHarness.CLAUDE -> "$NODE_22 && npm install -g @anthropic-ai/claude-code && command -v claude"
            CliHarness.CODEX -> "$NODE_22 && npm install -g @openai/codex && command -v codex"
            CliHarness.ANTIGRAVITY -> "curl -fsSL https://antigravity.google/cli/install.sh | bash && " +
                "ln -sf \"\$HOME/.local/bin/agy\" /usr/local/bin/agy && command -v agy"
        }
        return "set -e\nproot-distro login ubuntu -- bash -lc '$inUbuntu'"
    }

    /** One Termux result bundle: err is Termux's own error code, -1 when it ran the command. */
    private class TermuxResult(val stdout: String, val stderr: String, val exitCode: Int, val err: Int, val errmsg: String) {
        val ok: Boolean get() = err == -1 && exitCode == 0
        val error: String
            get() = errmsg.ifBlank { stderr.trim().takeLast(600) }.ifBlank { "Termux command failed (exit code $exitCode)" }

        companion object {
            fun from(b: Bundle) = TermuxResult(
                b.getString(RESULT_STDOUT).orEmpty(),
                b.getString(RESULT_STDERR).orEmpty(),
                b.getInt(RESULT_EXIT_CODE, -1),
                b.getInt(RESULT_ERR, -1),
                b.getString(RESULT_ERRMSG).orEmpty(),
            )
        }
    }

    companion object {
        const val TERMUX_PACKAGE = "com.termux"
        const val PERMISSION_RUN_COMMAND = "com.termux.permission.RUN_COMMAND"
        private const val LINUX_TERMINAL_PACKAGE = "com.android.virtualization.terminal"

        // Termux's RUN_COMMAND service and its intent extras, as Termux documents them.
        const val RUN_COMMAND_SERVICE = "com.termux.app.RunCommandService"
        const val ACTION_RUN_COMMAND = "com.termux.RUN_COMMAND"
        const val EXTRA_COMMAND_PATH = "com.termux.RUN_COMMAND_PATH"
        const val EXTRA_ARGUMENTS = "com.termux.RUN_COMMAND_ARGUMENTS"
        const val EXTRA_STDIN = "com.termux.RUN_COMMAND_STDIN"
        const val EXTRA_WORKDIR = "com.termux.RUN_COMMAND_WORKDIR"
        const val EXTRA_BACKGROUND = "com.termux.RUN_COMMAND_BACKGROUND"
        const val EXTRA_COMMAND_LABEL = "com.termux.RUN_COMMAND_COMMAND_LABEL"
        const val EXTRA_PENDING_INTENT = "com.termux.RUN_COMMAND_PENDING_INTENT"
        const val RESULT_BUNDLE = "result"
        const val RESULT_STDOUT = "stdout"
        const val RESULT_STDERR = "stderr"
        const val RESULT_EXIT_CODE = "exitCode"
        const val RESULT_ERR = "err"
        const val RESULT_ERRMSG = "errmsg"

        private const val TERMUX_PREFIX = "/data/data/com.termux/files/usr"
        private const val TERMUX_HOME = "/data/data/com.termux/files/home"
        const val BASH = "$TERMUX_PREFIX/bin/bash"
        const val PROOT_DISTRO = "$TERMUX_PREFIX/bin/proot-distro"

        private const val ACTION_JOB_RESULT = "jp.dordenex.methings.TERMUX_JOB_RESULT"
        private const val EXTRA_JOB_ID = "job_id"

        /** The app's loopback routes that the relay and the CLIs call (served by DebugBridgeServer). */
        const val EVENT_ROUTE = "http://127.0.0.1:33390/cli/event"
        const val MCP_URL = "http://127.0.0.1:33390/mcp"
        private const val CLAUDE_MCP_CONFIG = "{\"mcpServers\":{\"methings\":{\"type\":\"http\",\"url\":\"$MCP_URL\"}}}"

        private const val DEFAULT_TERMUX_APK_URL =
            "https://github.com/termux/termux-app/releases/download/v0.118.1/termux-app_v0.118.1+github-debug_arm64-v8a.apk"
        private const val DEFAULT_LINUX_TERMINAL_URL = "http://127.0.0.1:33395/health"

        private const val KEY_EXTERNAL_APPS = "external_apps_ready"
        private const val KEY_UBUNTU = "base_ubuntu_ready"
        private const val KEY_INSTALLED = "installed_clis"
        private const val KEY_AUTHENTICATED = "authenticated_clis"
        private const val KEY_SELECTED = "selected_cli"
        private const val SYNC_INTERVAL_MS = 30_000L
        private const val VISION_TIMEOUT_MS = 90_000L

        private const val NODE_22 = "(node -v 2>/dev/null | grep -qE \"^v(2[2-9]|[3-9][0-9])\\.\" || " +
            "{ curl -fsSL https://deb.nodesource.com/setup_22.x | bash - && apt-get install -y nodejs; })"

        private val UBUNTU_SCRIPT = """
            set -e
            command -v proot-distro >/dev/null 2>&1 || pkg install -y proot-distro
            [ -d "${'$'}PREFIX/var/lib/proot-distro/installed-rootfs/ubuntu" ] || proot-distro install ubuntu
            proot-distro login ubuntu -- bash -c 'export DEBIAN_FRONTEND=noninteractive; command -v node >/dev/null && command -v curl >/dev/null || { apt-get update && apt-get install -y curl ca-certificates nodejs npm; }'
        """.trimIndent()

        /** Prints ubuntu=1, installed=<id>, version=<id>=<text> and auth=<id> lines. */
        private val SYNC_SCRIPT = """
            [ -d "${'$'}PREFIX/var/lib/proot-distro/installed-rootfs/ubuntu" ] || exit 0
            proot-distro login ubuntu -- bash -lc '
            command -v node >/dev/null 2>&1 && echo ubuntu=1
            for c in claude codex agy; do
              if command -v "${'$'}c" >/dev/null 2>&1; then echo "installed=${'$'}c"; echo "version=${'$'}c=${'$'}("${'$'}c" --version 2>/dev/null | head -n 1)"; fi
            done
            { [ -s "${'$'}HOME/.claude/.credentials.json" ] || [ -n "${'$'}ANTHROPIC_API_KEY" ]; } && echo auth=claude
            [ -s "${'$'}HOME/.codex/auth.json" ] && echo auth=codex
            { [ -d "${'$'}HOME/.gemini/antigravity-cli" ] || [ -n "${'$'}ANTIGRAVITY_API_KEY" ]; } && echo auth=agy
            true'
        """.trimIndent()

        private const val KILL_RELAYS =
            "for f in /tmp/methings/methings-relay-*.pid; do [ -f \"\$f\" ] && kill -TERM \"\$(cat \"\$f\")\" 2>/dev/null; rm -f \"\$f\"; done; true"

        /**
         * Runs in Ubuntu as: node -e RELAY_JS <tag> <runId> <eventUrl or -> <cli command...>. It reads
         * the payload JSON on stdin, saves the image, starts the CLI and posts each JSON line of its
         * stdout to eventUrl, in order, then the done packet with the exit code and the last 2000
         * characters of stderr. With "-" it prints the CLI's stdout instead and exits with its code.
         * SIGTERM stops the CLI with every process it started.
         */
        const val RELAY_JS = """
const fs=require('fs'),cp=require('child_process'),rl=require('readline');
const [tag,runId,url,...cmd]=process.argv.slice(1);
const dir='/tmp/methings';fs.mkdirSync(dir,{recursive:true});
const pidFile=dir+'/'+tag+'-'+runId+'.pid';
let input='';process.stdin.setEncoding('utf8');
process.stdin.on('data',d=>input+=d);
process.stdin.on('end',()=>{
  const p=input.trim()?JSON.parse(input):{};
  let img='';
  if(p.image_b64){img=dir+'/'+runId+'-'+String(p.image_name||'image.jpg').replace(/[^\w.-]/g,'_');fs.writeFileSync(img,Buffer.from(p.image_b64,'base64'));}
  const sub=s=>s.split('@IMAGE@').join(img);
  const prompt=sub(String(p.prompt||''));
  const args=cmd.map(a=>a==='@PROMPT@'?prompt:sub(a));
  fs.writeFileSync(pidFile,String(process.pid));
  let tail='',chain=Promise.resolve(),ended=false;
  const post=b=>fetch(url,{method:'POST',headers:{'Content-Type':'application/json'},body:b}).catch(()=>{});
  const child=cp.spawn(args[0],args.slice(1),{detached:true,env:Object.assign({},process.env,{METHINGS_MCP_URL:p.mcp_url||''})});
  process.on('SIGTERM',()=>{try{process.kill(-child.pid,'SIGTERM');}catch(e){child.kill('SIGTERM');}});
  rl.createInterface({input:child.stdout}).on('line',l=>{
    if(url==='-'){process.stdout.write(l+'\n');return;}
    const t=l.trim();if(t.startsWith('{'))chain=chain.then(()=>post(t));
  });
  child.stderr.on('data',d=>{tail=(tail+d).slice(-2000);});
  const finish=rc=>{if(ended)return;ended=true;
    chain.then(()=>url==='-'?null:post(JSON.stringify({_methings_done:true,rc:rc,stderr_tail:tail})))
      .then(()=>{fs.rmSync(pidFile,{force:true});if(img)fs.rmSync(img,{force:true});if(url==='-')process.stderr.write(tail);process.exit(rc);});};
  child.on('error',e=>{tail+=String(e.message);finish(127);});
  child.on('close',code=>finish(code==null?143:code));
  child.stdin.on('error',()=>{});
  child.stdin.end(cmd.includes('@PROMPT@')?'':prompt);
});
"""
    }
}
