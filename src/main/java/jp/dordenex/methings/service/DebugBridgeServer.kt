/*
 * The app's loopback HTTP/1.1 server on 127.0.0.1:33390: the web UI page from the assets, the JSON
 * API the page calls, the event route the CLI chat relay posts to and the MCP endpoint the external
 * CLIs call their tools through. Requests that RemoteRelayController tunnels in arrive here too.
 * Each route calls the app's existing methods; suspend calls block the request thread, which
 * comes from the server's own pool, never the main thread. Errors come back as {"error": "..."}:
 * 400 for a bad request or a refused call, 404 for an unknown route, 500 otherwise.
 */
package jp.dordenex.methings.service

import android.util.Base64
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.FileNotFoundException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import jp.dordenex.methings.MethingsApp
import jp.dordenex.methings.agent.AgentSettings
import jp.dordenex.methings.agent.ChatEntry
import jp.dordenex.methings.agent.DEFAULT_LLM_PRESETS
import jp.dordenex.methings.agent.LlmProvider
import jp.dordenex.methings.agent.PendingAttachment
import jp.dordenex.methings.agent.ToolCall
import jp.dordenex.methings.program.AgentProgram
import jp.dordenex.methings.program.ProgramTrigger
import jp.dordenex.methings.ui.SetupSnapshot
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Serves requests on one loopback socket. start binds it with a private daemon thread pool. Each
 * exchange then goes through serve, which calls route and turns any exception into a JSON error
 * Reply, so every path sends exactly one response and closes the exchange. route picks a branch
 * from the method and path together. Branches read lazily parsed query and body values, call into
 * MethingsApp and its tool registry, and build answers with the json, ok and text helpers. The
 * /mcp branch hands the parsed body to mcp, which answers JSON-RPC inside an HTTP 200. stop
 * releases both the socket and the pool.
 */
class DebugBridgeServer(private val app: MethingsApp) {
    /**
     * Non-null only between start and stop; start checks it so a second call does not try to bind
     * the port again.
     */
    private var server: HttpServer? = null
    /**
     * The executor handed to the server. It is kept here so stop can shut it down along with the
     * socket.
     */
    private var pool: ExecutorService? = null

    /**
     * A finished response. An empty type leaves Content-Type unset, and an empty body is sent with
     * no body at all.
     */
    private class Reply(val status: Int, val type: String, val body: ByteArray)

    /** Binds the port and returns; requests are served on the server's own threads. */
    fun start() {
        /**
         * A repeated start returns at once, keeping the existing socket and pool.
         */
        if (server != null) return
        /**
         * A cached pool makes a new thread whenever all are busy, so a request blocked in
         * runBlocking or a long poll never holds up the others. Daemon threads do not keep the
         * process alive.
         */
        val threads = Executors.newCachedThreadPool { r -> Thread(r, "methings-http").apply { isDaemon = true } }
        val srv = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 32)
        srv.executor = threads
        /**
         * A single context at "/" catches every path, so all dispatching happens in route.
         */
        srv.createContext("/") { ex -> serve(ex) }
        srv.start()
        server = srv
        pool = threads
    }

    /** Closes the port; long polls still waiting are interrupted and answer null. */
    fun stop() {
        // A delay of 0 closes the listener without waiting for open exchanges to finish.
        server?.stop(0)
        pool?.shutdownNow()
        // Clearing both fields lets a later start bind a fresh server and pool.
        server = null
        pool = null
    }

    /**
     * Runs on a pool thread for each request. It always ends in close, whether route returned or
     * threw.
     */
    private fun serve(ex: HttpExchange) {
        val reply = try {
            route(ex)
        } catch (e: Exception) {
            // Maps the exception type to a status. A bad number in a query, such as after_id=abc,
            // throws NumberFormatException, which is an IllegalArgumentException, so the caller
            // gets 400. A missing export session gives 404. Any other exception, such as an
            // IOException, gives 500.
            val status = if (e is FileNotFoundException) 404
                else if (e is JSONException || e is IllegalArgumentException || e is IllegalStateException) 400 else 500
            // Falls back to the class name, so the error field is never null even when the
            // exception has no message.
            json(JSONObject().put("error", e.message ?: e.javaClass.simpleName), status)
        }
        // Send failures, such as a client that has already hung up, are swallowed here so that
        // close below still runs.
        runCatching {
            if (reply.type.isNotEmpty()) ex.responseHeaders.set("Content-Type", reply.type)
            ex.responseHeaders.set("Cache-Control", "no-store")
            // In this API a length of -1 means no response body, while 0 would mean chunked. Empty
            // replies such as the 202 for MCP notifications therefore go out with no body.
            ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (reply.body.isNotEmpty()) ex.responseBody.write(reply.body)
        }
        ex.close()
    }

    /**
     * Builds the reply for one request. Exceptions thrown here are left for serve to turn into
     * error statuses.
     */
    private fun route(ex: HttpExchange): Reply {
        // Decoded before any branch runs, so a malformed query fails every route, not just the
        // routes that read it.
        val q = query(ex.requestURI.rawQuery)
        // Lazy, so the body is read only by branches that use text or b, and at most once, since
        // the stream can be read only once. b parses that same text. A blank body becomes an empty
        // object, and malformed JSON throws JSONException, which becomes 400.
        val text by lazy { ex.requestBody.readBytes().toString(Charsets.UTF_8) }
        val b by lazy { if (text.isBlank()) JSONObject() else JSONObject(text) }
        val runner = app.agentRunner
        val reg = app.toolRegistry
        val termux = app.termuxBootstrap
        // One string joins method and path, for example "POST /api/chat/send". The same path under
        // another method falls to the else branch or the 405 branch.
        return when ("${ex.requestMethod} ${ex.requestURI.path}") {
            "GET /" -> Reply(200, "text/html; charset=utf-8", app.assets.open("web/index.html").use { it.readBytes() })

            // Chat
            "POST /api/chat/send" -> {
                // The attachment is optional. When it is present, name and base64 are required,
                // and a missing one throws JSONException, which becomes 400.
                val a = b.optJSONObject("attachment")
                val attachment = a?.let {
                    val mime = it.optString("mime_type", "application/octet-stream")
                    val data = it.getString("base64")
                    // Image types keep their base64 untouched. Any other type, including the
                    // octet-stream default, is decoded from base64 and stored as UTF-8 text.
                    if (mime.startsWith("image/")) PendingAttachment(it.getString("name"), mime, imageBase64Jpeg = data)
                    else PendingAttachment(it.getString("name"), mime, textContent = Base64.decode(data, Base64.DEFAULT).toString(Charsets.UTF_8))
                }
                // Only text is passed without a fallback, so a missing text field arrives as an
                // empty string. The sender defaults to "@user".
                runner.sendUserMessage(
                    b.optString("text"),
                    attachment,
                    sender = b.optString("sender", "@user"),
                    interrupt = b.optBoolean("interrupt"),
                    captureNow = b.optBoolean("capture_now"),
                )
                ok()
            }
            "POST /api/chat/cancel" -> ok(runner.cancel())
            "GET /api/chat/entries" -> json(
                JSONObject()
                    .put("entries", JSONArray(runner.chatEntries.value.map { entryJson(it) }))
                    .put("running", runner.isRunning.value)
                    .put("status_text", runner.statusText.value)
                    .put("active_session_id", runner.activeSessionId.value)
                    .put("title", runner.activeSessionTitle.value)
            )
            "POST /api/chat/compact" -> ok(runner.compactNow())
            "POST /api/chat/clear" -> ok(runner.clearHistory())
            "GET /api/chat/wait_mention" -> {
                // Defaults are the "@dev" target, entries after id 0, and a 55-second wait. A null
                // entry, sent as JSON null, means the wait ended with no match.
                val entry = runner.waitForMention(q["target"] ?: "@dev", q["after_id"]?.toLong() ?: 0L, q["timeout_ms"]?.toLong() ?: 55_000L)
                json(JSONObject().put("entry", entry?.let { entryJson(it) } ?: JSONObject.NULL))
            }
            "GET /api/sessions" -> json(
                JSONObject()
                    .put("active_id", runner.activeSessionId.value)
                    .put("sessions", JSONArray(runner.sessions.value.map {
                        JSONObject().put("id", it.id).put("title", it.title).put("updated_at_ms", it.updatedAtMs).put("message_count", it.messageCount)
                    }))
            )
            "POST /api/sessions/new" -> ok(runner.newSession())
            "POST /api/sessions/switch" -> ok(runner.switchSession(b.getString("id")))
            "POST /api/sessions/delete" -> ok(runner.deleteSession(b.getString("id")))
            "GET /api/sessions/export" -> {
                // An absent id becomes empty, which picks the no-argument export instead of a
                // lookup by id.
                val id = q["id"].orEmpty()
                // A null export becomes FileNotFoundException, so an unknown session answers 404.
                val exported = (if (id.isEmpty()) runner.exportSessionJson() else runner.exportSessionJson(id))
                    ?: throw FileNotFoundException("no session $id")
                Reply(200, JSON_TYPE, exported.toByteArray())
            }
            "POST /api/sessions/import" -> {
                // The raw body text goes to the import unparsed. A failed Result is rethrown as
                // IllegalArgumentException so that serve answers 400.
                val session = runner.importSessionJson(text).getOrElse { e -> throw IllegalArgumentException("bad session JSON: ${e.message}") }
                json(JSONObject().put("ok", true).put("id", session.id))
            }

            // Settings, memory, programs
            "GET /api/settings" -> json(
                JSONObject()
                    .put("settings", settingsJson(app.settingsStore.settings.value))
                    .put("providers", JSONArray(LlmProvider.entries.map {
                        JSONObject().put("id", it.id).put("name", it.displayName).put("base_url", it.defaultBaseUrl).put("model", it.defaultModel)
                    }))
                    .put("presets", JSONArray(DEFAULT_LLM_PRESETS.map {
                        JSONObject().put("label", it.label).put("provider", it.provider.id).put("base_url", it.baseUrl).put("model", it.model)
                    }))
            )
            "POST /api/settings" -> {
                // Read-modify-write: each key missing from the body keeps its current value, so a
                // body of {"model":"x"} changes only the model.
                val s = app.settingsStore.settings.value
                app.settingsStore.update(
                    s.copy(
                        provider = if (b.has("provider")) LlmProvider.fromId(b.getString("provider")) else s.provider,
                        apiKey = b.optString("api_key", s.apiKey),
                        baseUrl = b.optString("base_url", s.baseUrl),
                        model = b.optString("model", s.model),
                        fastModel = b.optString("fast_model", s.fastModel),
                        systemPrompt = b.optString("system_prompt", s.systemPrompt),
                        updateServerUrl = b.optString("update_server_url", s.updateServerUrl),
                        autonomousMode = b.optBoolean("autonomous_mode", s.autonomousMode),
                    )
                )
                // Answers with the settings read back from the store after update, not with the
                // copy built above.
                json(settingsJson(app.settingsStore.settings.value))
            }
            "GET /api/memory" -> json(JSONObject().put("items", JSONArray(app.memoryStore.items.value.map {
                // Each stored item is sent with its key, value and last update time.
                JSONObject().put("key", it.key).put("value", it.value).put("updated_at_ms", it.updatedAtMs)
            })))
            "POST /api/memory/delete" -> json(JSONObject().put("ok", app.memoryStore.delete(b.getString("key"))))
            "POST /api/memory/clear" -> ok(app.memoryStore.clearAll())
            "GET /api/programs" -> json(JSONObject().put("programs", JSONArray(app.programEngine.programs.value.map { programJson(it) })))
            "POST /api/programs/upsert" -> {
                // Looks up an existing program by id. If none matches, it starts from a program
                // with empty name and prompt. That new program keeps the id from the body when one
                // is given and its own default id when the body id is blank.
                val old = app.programEngine.programs.value.find { it.id == b.optString("id") }
                    ?: AgentProgram(name = "", prompt = "").let { if (b.optString("id").isBlank()) it else it.copy(id = b.getString("id")) }
                // Body fields overlay the base program the same way as the settings route. The
                // reply shows what upsert returned.
                json(programJson(app.programEngine.upsert(
                    old.copy(
                        name = b.optString("name", old.name),
                        prompt = b.optString("prompt", old.prompt),
                        trigger = if (b.has("trigger")) ProgramTrigger.fromId(b.getString("trigger")) else old.trigger,
                        intervalSec = b.optInt("interval_sec", old.intervalSec),
                        enabled = b.optBoolean("enabled", old.enabled),
                    )
                )))
            }
            "POST /api/programs/run" -> ok(app.programEngine.runOnce(b.getString("id")))
            "POST /api/programs/stop" -> ok(app.programEngine.stopProgram(b.getString("id")))
            "POST /api/programs/enabled" -> ok(app.programEngine.setEnabled(b.getString("id"), b.getBoolean("enabled")))
            "POST /api/programs/delete" -> ok(app.programEngine.delete(b.getString("id")))

            // Device workbench
            "GET /api/usb/devices" -> json(JSONObject().put("devices", JSONArray(app.usbSerial.refreshDevices().map { it.toJson() })))
            "GET /api/usb/state" -> app.usbSerial.state.value.let {
                // Nullable device and driver names go out as JSON null, so the keys are present
                // even while nothing is connected.
                json(JSONObject().put("connected", it.connected).put("device_name", it.deviceName ?: JSONObject.NULL)
                    .put("driver", it.driverName ?: JSONObject.NULL).put("baud_rate", it.baudRate).put("recent_log", it.recentLog))
            }
            "POST /api/usb/open" -> {
                // The baud rate defaults to 115200. With no device_id, open receives null.
                val baud = b.optInt("baud_rate", 115_200)
                // Blocks this pool thread until the open finishes.
                val res = runBlocking { app.usbSerial.open(if (b.has("device_id")) b.getInt("device_id") else null, baud) }
                // The device list is refreshed before the result is checked, so it runs after a
                // failed open as well.
                app.usbSerial.refreshDevices()
                // A failed open becomes IllegalStateException, which serve answers with 400 and
                // the failure message.
                val s = res.getOrElse { e -> throw IllegalStateException(e.message ?: "open failed") }
                text("Opened ${s.productName ?: s.deviceName} (${s.driverName}) @ $baud")
            }
            "POST /api/usb/close" -> ok(app.usbSerial.close())
            "POST /api/usb/write" -> {
                // When append_newline is true, CR LF is added to the data before encoding. For
                // example, data "AT" is sent as "AT\r\n".
                val data = b.getString("data") + if (b.optBoolean("append_newline")) "\r\n" else ""
                // The encoding defaults to utf8. The reply reports the byte count returned by the
                // write.
                text("Sent ${app.usbSerial.writeEncoded(data, encoding = b.optString("encoding", "utf8"))} bytes.")
            }
            "POST /api/usb/read" -> {
                // An empty until becomes null, so the read is bounded only by the timeout.
                // Otherwise the read can stop early at that byte sequence.
                val until = b.optString("until").ifEmpty { null }?.toByteArray()
                // The timeout defaults to 1000 ms, and whatever bytes arrived are decoded as
                // UTF-8.
                text(runBlocking { app.usbSerial.readBytes(b.optLong("timeout_ms", 1000L), until) }.toString(Charsets.UTF_8))
            }
            "POST /api/usb/reset" -> {
                // Only the exact mode "bootloader" selects a bootloader reset. Any other value, or
                // none, selects a normal reset.
                val bootloader = b.optString("mode", "normal") == "bootloader"
                // Blocks until the reset sequence has been sent, then replies with a fixed
                // message.
                runBlocking { app.usbSerial.resetEsp32(bootloader = bootloader) }
                // The reply only confirms which reset was sent; it carries no device output.
                text(if (bootloader) "ESP32 bootloader reset sent." else "ESP32 normal reset sent.")
            }
            "POST /api/mpy/exec" -> {
                // Runs the code on the board. stdout, stderr and an optional error come back as
                // separate fields.
                val res = runBlocking { app.microPython.exec(code = b.getString("code")) }
                // ok reflects the run itself, not the HTTP call, which answers 200 either way.
                json(JSONObject().put("ok", res.ok).put("stdout", res.stdout).put("stderr", res.stderr).put("error", res.error ?: JSONObject.NULL))
            }
            "POST /api/mpy/soft_reset" -> json(JSONObject().put("ok", true).put("banner", runBlocking { app.microPython.softReset() }))
            "POST /api/bridge/start" -> json(JSONObject().put("ok", true).put("url", reg.usbSerialBridge.start().getOrThrow()))
            "POST /api/bridge/stop" -> ok(reg.usbSerialBridge.stop())
            "GET /api/slam/live" -> json(
                JSONObject()
                    .put("map", mapJson())
                    .put("ar", reg.arCoreSlam.liveState.value.toJson())
                    .put("logs", JSONArray(reg.scriptEngine.liveLogs.value))
            )
            "GET /api/slam/map.jpg" -> Reply(200, "image/jpeg", reg.slamEngine.renderMapJpeg(q["size"]?.toInt() ?: 640))
            "POST /api/slam/reset" -> ok(reg.slamEngine.reset())
            "GET /api/files" -> json(JSONObject().put("files", JSONArray(
                (capturesDir().listFiles() ?: emptyArray()).filter { it.isFile }.sortedWith(DebugRouteFileComparator()).map {
                    // Lists only regular files in the captures directory, in the order
                    // DebugRouteFileComparator gives. A missing directory, where listFiles returns
                    // null, gives an empty list.
                    JSONObject().put("name", it.name).put("bytes", it.length()).put("modified_ms", it.lastModified())
                }
            )))
            "GET /api/files/get" -> {
                // Only the last path component of name is kept, so "a/b.jpg" looks up "b.jpg"
                // directly under the captures directory.
                val f = File(capturesDir(), File(q["name"].orEmpty()).name)
                // A missing file, or a name that resolves to a directory, answers 404.
                if (!f.isFile) throw FileNotFoundException("no file ${q["name"]}")
                // Sent as image/jpeg whatever the file actually holds.
                Reply(200, "image/jpeg", f.readBytes())
            }

            // Setup
            "GET /api/setup" -> {
                // The API key counts as configured when it is not blank.
                val s = SetupSnapshot.read(app, app.settingsStore.settings.value.apiKey.isNotBlank())
                // Each triple holds a flag key, whether that step is ready, and the name of the
                // action that fixes it. The api_key step has no fix action, so its fix goes out as
                // JSON null.
                val flags = listOf(
                    Triple("accessibility", s.accessibilityReady, "openAccessibilitySettings"),
                    Triple("notifications", s.notificationsReady, "openNotificationListenerSettings"),
                    Triple("battery", s.batteryUnrestricted, "requestIgnoreBatteryOptimizations"),
                    Triple("post_notifications", s.postNotificationsGranted, "requestPostNotificationsPermission"),
                    Triple("camera", s.cameraGranted, "requestCameraPermission"),
                    Triple("location", s.locationGranted, "requestLocationPermission"),
                    Triple("overlay", s.overlayGranted, "openOverlaySettings"),
                    Triple("api_key", s.apiKeyConfigured, null),
                )
                // Combines the flag list with the status objects of Termux, local ADB, the remote
                // relay and AICore.
                json(
                    JSONObject()
                        .put("flags", JSONArray(flags.map { (key, ok, fix) -> JSONObject().put("key", key).put("ok", ok).put("fix", fix ?: JSONObject.NULL) }))
                        .put("termux", termuxJson(termux.status.value))
                        .put("adb", reg.localAdbController.getStatusJson())
                        .put("relay", app.remoteRelayController.getStatusJson())
                        .put("aicore", reg.aiCoreController.getStatusJson())
                )
            }
            "POST /api/termux/refresh" -> ok(termux.refreshStatus())
            "POST /api/termux/download" -> ok(runBlocking { termux.downloadAndInstallTermux() })
            "POST /api/termux/external_apps_ready" -> ok(termux.markExternalAppsReadyManually())
            "POST /api/termux/install_ubuntu" -> ok(termux.installBaseUbuntu().getOrThrow())
            "POST /api/termux/sync" -> ok(termux.syncRealCliStates(true))
            "POST /api/termux/install_cli" -> ok(termux.installCli(cli(b.getString("cli"))).getOrThrow())
            "POST /api/termux/select_cli" -> ok(termux.selectActiveCli(cli(b.getString("cli"))))
            "POST /api/adb/discover" -> ok(reg.localAdbController.startPairingDiscovery())
            "POST /api/adb/connect" -> {
                // The port is optional and reaches connect as null when absent.
                val port = if (b.has("port")) b.getInt("port") else null
                // A failed connect becomes IllegalStateException, which serve answers with 400.
                text(runBlocking { reg.localAdbController.connect(port) }.getOrElse { e -> throw IllegalStateException(e.message) })
            }
            "POST /api/adb/pair" -> {
                // A blank or missing host is passed as null.
                val res = runBlocking { reg.localAdbController.pair(b.getInt("port"), b.getString("code"), b.optString("host").ifBlank { null }) }
                // A failed pairing is returned as 400 with its message.
                text(res.getOrElse { e -> throw IllegalStateException(e.message) })
            }
            "POST /api/adb/auto_setup" -> {
                // Runs the one-tap setup for the CLI currently selected in Termux, passed as a
                // one-element list.
                val res = runBlocking { reg.localAdbController.runOneTapAutoSetup(termux, listOf(termux.status.value.selectedCli.id)) }
                // A failed setup is returned as 400 with its message.
                text(res.getOrElse { e -> throw IllegalStateException(e.message) })
            }
            "POST /api/relay/start" -> json(app.remoteRelayController.start(b.optInt("ttl_minutes", 30)))
            "POST /api/relay/stop" -> json(app.remoteRelayController.stop())
            "POST /api/aicore/download" -> json(reg.aiCoreController.startDownload())
            "POST /api/aicore/prompt" -> json(runBlocking { reg.aiCoreController.generate(b.getString("prompt")) })
            "POST /api/update/check" -> {
                // Both update routes resolve the server URL through checkUpdate.
                val c = checkUpdate(b)
                json(
                    JSONObject().put("has_update", c.hasUpdate)
                        .put("current_version_code", c.currentVersionCode).put("current_version_name", c.currentVersionName)
                        .put("latest_version_code", c.manifest.versionCode).put("latest_version_name", c.manifest.versionName)
                        .put("notes", c.manifest.notes)
                )
            }
            "POST /api/update/download" -> {
                // Runs a fresh update check, then downloads the APK from its manifest with an
                // empty progress callback. getOrThrow lets serve map any failure.
                val apk = runBlocking { app.appUpdater.downloadApk(checkUpdate(b).manifest) {} }.getOrThrow()
                // Without permission to install packages, the settings screen that grants it opens
                // instead of the installer. installer_opened tells the caller which one opened.
                val canInstall = app.packageManager.canRequestPackageInstalls()
                // Started from the application context rather than an activity.
                app.startActivity(if (canInstall) app.appUpdater.createInstallIntent(apk) else app.appUpdater.createInstallPermissionIntent())
                json(JSONObject().put("ok", true).put("installer_opened", canInstall))
            }

            // CLI harness
            "POST /cli/event" -> {
                // The body must be a JSON object. Anything else throws JSONException, which
                // becomes 400.
                val event = JSONObject(text)
                // run_id and cli come from the query and become empty strings when absent.
                runner.onCliStreamEvent(q["run_id"].orEmpty(), q["cli"].orEmpty(), event)
                // The same event object goes to both the agent runner and the program engine.
                app.programEngine.onCliStreamEvent(q["run_id"].orEmpty(), q["cli"].orEmpty(), event)
                // The reply does not depend on how either consumer handled the event.
                ok()
            }
            "POST /mcp" -> mcp(JSONObject(text))
            // Streamable HTTP: no server-sent event stream and no sessions to end
            "GET /mcp", "DELETE /mcp" -> json(JSONObject().put("error", "POST JSON-RPC requests to /mcp"), 405)

            else -> json(JSONObject().put("error", "no route ${ex.requestMethod} ${ex.requestURI.path}"), 404)
        }
    }

    /** JSON-RPC 2.0 over HTTP, answered with plain JSON: initialize, ping, tools/list, tools/call. */
    private fun mcp(rq: JSONObject): Reply {
        // A missing method becomes the empty string and ends in the method-not-found error below.
        val method = rq.optString("method")
        // JSON-RPC notifications get no response object, only 202 with an empty body and no
        // Content-Type.
        if (method.startsWith("notifications/")) return Reply(202, "", ByteArray(0))
        // A missing params object is treated as empty.
        val p = rq.optJSONObject("params") ?: JSONObject()
        // Echoes the request id. An absent id is written as JSON null, because putting Kotlin null
        // would drop the key.
        val out = JSONObject().put("jsonrpc", "2.0").put("id", rq.opt("id") ?: JSONObject.NULL)
        // Only these four methods produce a result. Every other method gets a JSON-RPC error,
        // still inside HTTP 200.
        when (method) {
            "initialize" -> out.put("result", JSONObject()
                .put("protocolVersion", p.optString("protocolVersion", "2025-03-26"))
                .put("capabilities", JSONObject().put("tools", JSONObject()))
                .put("serverInfo", JSONObject().put("name", "methings").put("version", app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: "")))
            "ping" -> out.put("result", JSONObject())
            "tools/list" -> out.put("result", JSONObject().put("tools", JSONArray(app.toolRegistry.specs.map {
                JSONObject().put("name", it.name).put("description", it.description).put("inputSchema", it.parametersSchema)
            })))
            "tools/call" -> {
                // The call id is "mcp-" followed by the request id, for example "mcp-7". A missing
                // tool name throws JSONException, which becomes an HTTP 400 rather than a JSON-RPC
                // error.
                val call = ToolCall("mcp-${rq.opt("id")}", p.getString("name"), p.optJSONObject("arguments") ?: JSONObject())
                // Blocks this thread until the tool finishes.
                val res = runBlocking { app.toolRegistry.execute(call) }
                // Both the runner and the program engine are told about each tool run, after it
                // finishes.
                app.agentRunner.onMcpToolExecuted(call.name, res)
                app.programEngine.onMcpToolExecuted(call.name, res)
                // The tool's text is always the first content item. An image, when the tool
                // returns one, follows it as a second item.
                val content = JSONArray().put(JSONObject().put("type", "text").put("text", res.text))
                res.imageBase64Jpeg?.let { content.put(JSONObject().put("type", "image").put("data", it).put("mimeType", "image/jpeg")) }
                // A tool failure is reported through isError inside a normal result, not as a
                // JSON-RPC error.
                out.put("result", JSONObject().put("content", content).put("isError", res.isError))
            }
            else -> out.put("error", JSONObject().put("code", -32601).put("message", "Method not found: $method"))
        }
        // The result or error is wrapped in a 200 reply.
        return json(out)
    }

    /**
     * A blank or missing url falls back to the update server URL from settings. getOrThrow lets a
     * failed check reach serve's status mapping.
     */
    private fun checkUpdate(b: JSONObject) =
        runBlocking { app.appUpdater.checkForUpdate(b.optString("url").ifBlank { app.settingsStore.settings.value.updateServerUrl }) }.getOrThrow()

    /**
     * An unknown CLI id throws IllegalArgumentException, so the Termux routes answer 400.
     */
    private fun cli(id: String): CliHarness = CliHarness.entries.find { it.id == id } ?: throw IllegalArgumentException("unknown cli $id")

    /**
     * Resolved on each call; the directory is not created here.
     */
    private fun capturesDir() = File(app.cacheDir, "captures")

    /**
     * Nullable fields are written as JSON null instead of being passed as Kotlin null, which
     * org.json would treat as removing the key. This way every entry has the same keys.
     */
    private fun entryJson(e: ChatEntry) = JSONObject()
        .put("id", e.id).put("role", e.role.name.lowercase()).put("sender", e.sender ?: JSONObject.NULL)
        .put("title", e.title ?: JSONObject.NULL).put("text", e.text)
        .put("image_base64_jpeg", e.imageBase64Jpeg ?: JSONObject.NULL).put("attachment_name", e.attachmentName ?: JSONObject.NULL)
        .put("slam_x", e.slamX ?: JSONObject.NULL).put("slam_y", e.slamY ?: JSONObject.NULL)
        .put("slam_yaw_deg", e.slamYawDeg ?: JSONObject.NULL).put("slam_keyframe_id", e.slamKeyframeId ?: JSONObject.NULL)

    private fun settingsJson(s: AgentSettings) = JSONObject()
        .put("provider", s.provider.id).put("api_key", s.apiKey).put("base_url", s.baseUrl).put("model", s.model)
        .put("fast_model", s.fastModel).put("system_prompt", s.systemPrompt).put("update_server_url", s.updateServerUrl)
        .put("autonomous_mode", s.autonomousMode)

    /**
     * The trigger is sent by its id. The run state fields are included alongside the stored
     * fields.
     */
    private fun programJson(p: AgentProgram) = JSONObject()
        .put("id", p.id).put("name", p.name).put("prompt", p.prompt).put("trigger", p.trigger.id).put("interval_sec", p.intervalSec)
        .put("enabled", p.enabled).put("last_run_at", p.lastRunAt).put("last_output", p.lastOutput).put("is_running", p.isRunning)

    /**
     * The stage is sent as its lowercased enum name, and CLIs as lists of their ids.
     */
    private fun termuxJson(t: TermuxStatus) = JSONObject()
        .put("stage", t.stage.name.lowercase())
        .put("flags", JSONObject().put("termux_installed", t.termuxInstalled).put("run_command_granted", t.runCommandGranted)
            .put("external_apps_ready", t.externalAppsReady).put("base_ubuntu_ready", t.baseUbuntuReady).put("linux_ready", t.linuxReady))
        .put("installed_clis", JSONArray(t.installedClis.map { it.id }))
        .put("authenticated_clis", JSONArray(t.authenticatedClis.map { it.id }))
        .put("selected_cli", t.selectedCli.id)
        .put("running_job_label", t.runningJobLabel ?: JSONObject.NULL)
        .put("job_progress", t.jobProgress)
        .put("status_text", t.statusText)
        .put("error_text", t.errorText ?: JSONObject.NULL)
        .put("download_progress", t.downloadProgress ?: JSONObject.NULL)

    private fun mapJson(): JSONObject {
        // Reads the current value of the live SLAM map once, so all fields come from the same map.
        val m = app.toolRegistry.slamEngine.liveMap.value
        // Cells are sent as [gx, gy, state] arrays and trail points as [x, y] pairs. An absent
        // frontier is sent as JSON null.
        return JSONObject()
            .put("robot_x", m.robotX).put("robot_y", m.robotY).put("robot_yaw_deg", m.robotYawDeg).put("cell_size_m", m.cellSizeM)
            .put("cells", JSONArray(m.cells.map { (c, state) -> JSONArray().put(c.gx).put(c.gy).put(state.name.lowercase()) }))
            .put("trail", JSONArray(m.trail.map { JSONArray().put(it.first).put(it.second) }))
            .put("landmarks", JSONArray(m.landmarks.map { JSONObject().put("label", it.label).put("x", it.x).put("y", it.y) }))
            .put("frontier", m.frontier?.let {
                JSONObject().put("has_frontier", it.hasFrontier).put("target_x", it.targetX).put("target_y", it.targetY)
            } ?: JSONObject.NULL)
    }

    /**
     * An absent query gives an empty map. Empty pieces from "&&" are skipped.
     */
    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            // Splits only at the first '=', so values may contain '='. A key with no '=' maps to
            // "".
            val kv = it.split('=', limit = 2)
            // URLDecoder also turns '+' into a space. On duplicate keys associate keeps the last,
            // so "a=1&b=x%3Dy&a=2" yields a="2" and b="x=y".
            URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
        }

    /** `ok(call())` runs the call for its effect and answers {"ok": true}. */
    @Suppress("UNUSED_PARAMETER")
    private fun ok(done: Any? = null) = json(JSONObject().put("ok", true))

    /**
     * Wraps a message in the same {"ok": true} object that ok returns, adding a text field.
     */
    private fun text(t: String) = json(JSONObject().put("ok", true).put("text", t))

    /**
     * Every JSON reply goes through here; the status defaults to 200 and the body is UTF-8.
     */
    private fun json(o: JSONObject, status: Int = 200) = Reply(status, JSON_TYPE, o.toString().toByteArray())

    companion object {
        // Public, so other code can build the local URL from it.
        const val PORT = 33390
        private const val JSON_TYPE = "application/json; charset=utf-8"
    }
}
