/*
 * Keeps an outbound WebSocket open to a relay for one random, time-limited session and answers
 * HTTP requests tunnelled over it by replaying them against an HTTP listener on loopback. start
 * creates fresh ids and keys, opens the socket and schedules a 20 s heartbeat. Socket-down
 * callbacks schedule a reconnect 3 s later until the session expires or is stopped. Connection
 * state is changed under one lock, and each socket listener captures the session id it was made
 * for, so callbacks from an older socket are ignored. Each tunnelled request is handled on the
 * scheduled pool and gets one http_res reply carrying the same id.
 */
package jp.dordenex.methings.device

import android.content.Context
import android.util.Base64
import java.io.IOException
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * Remote access relay.
 *
 * - Keeps an outbound WSS connection from the Android host to the relay at <relay>/r/<sid>/ws.
 * - Receives "http_req" messages over the WS tunnel and answers them with "http_res" messages.
 * - Host proxies those HTTP requests to the local HTTP listener (http://127.0.0.1:33390).
 *
 * Security note:
 * - The session URL carries k=... which is a random key generated for the session.
 */
class RemoteRelayController(
    private val context: Context,
) {
    /**
     * Guards activeWs, both task handles and all session fields as a group; the volatile fields
     * are written only while holding it but are read without it by the getters and getStatusJson.
     */
    private val lock = Object()

    private val rng = SecureRandom()

    /**
     * A zero read timeout lets the socket wait for frames indefinitely, so liveness depends on the
     * 20 s protocol ping here plus the app-level ping sent by tickHeartbeat.
     */
    private val wsClient: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .build()

    /**
     * The 55 s read timeout bounds one proxied request before it turns into a 502 reply; redirects
     * are not followed, so a 3xx status and its Location header go back through the tunnel
     * unchanged.
     */
    private val localClient: OkHttpClient =
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(55, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .followRedirects(false)
            .build()

    /**
     * Heartbeat ticks, reconnect timers and message handling share these three daemon threads, so
     * extra incoming requests queue until a thread frees up.
     */
    private val exec: ScheduledExecutorService =
        Executors.newScheduledThreadPool(3) { r ->
            Thread(r, "methings-relay").apply { isDaemon = true }
        }

    /**
     * Null between a drop and the next connect; the reconnect task relies on this to avoid opening
     * a second socket.
     */
    private var activeWs: WebSocket? = null
    private var heartbeatTask: ScheduledFuture<*>? = null
    private var reconnectTask: ScheduledFuture<*>? = null

    @Volatile private var enabled: Boolean = false
    @Volatile private var connected: Boolean = false
    /**
     * Absolute wall-clock deadline in ms; 0 while no session exists.
     */
    @Volatile private var expiresAtMs: Long = 0L
    @Volatile private var sessionId: String = ""
    @Volatile private var deviceKey: String = ""
    @Volatile private var clientKey: String = ""
    @Volatile private var statusText: String = ""
    @Volatile private var errorText: String = ""
    /**
     * Counts http_req messages that carry an id; reset by start but left as is by stop.
     */
    private val reqCount = AtomicInteger(0)

    companion object {
        // The relay's base URL is a setting, so a run can point it at a relay on this machine.
        private val RELAY_BASE_HTTPS: String get() = System.getProperty("methings.relay.url") ?: "https://relay.example"
        private val RELAY_BASE_WSS: String get() = RELAY_BASE_HTTPS.replaceFirst("http", "ws")
        private const val LOCAL_BASE = "http://127.0.0.1:33390"
        private const val MAX_BODY_BYTES = 8 * 1024 * 1024
        private val HEX = "0123456789abcdef".toCharArray()
    }

    /**
     * Draws (len+1)/2 random bytes and emits the high then the low nibble of each, skipping the
     * last low nibble for odd len; e.g. len 5 gives 3 bytes and 5 chars, len 12 gives 6 bytes and
     * 12 chars.
     */
    private fun randomHex(len: Int): String {
        val buf = ByteArray((len + 1) / 2)
        rng.nextBytes(buf)
        val out = StringBuilder(len)
        for (b0 in buf) {
            val b = b0.toInt() and 0xFF
            out.append(HEX[b ushr 4])
            if (out.length < len) out.append(HEX[b and 0x0F])
        }
        return out.toString()
    }

    fun isEnabled(): Boolean = enabled
    fun isConnected(): Boolean = enabled && connected

    /**
     * The TTL is clamped to 5..180 minutes, so 1 becomes 5 and 240 becomes 180. Any previous
     * session is torn down first. The session id has 12 hex chars and each key has 32.
     */
    fun start(ttlMinutes: Int = 30): JSONObject {
        val mins = ttlMinutes.coerceIn(5, 180)
        synchronized(lock) {
            stopLocked(clearKeys = true)
            sessionId = randomHex(12)
            deviceKey = randomHex(32)
            clientKey = randomHex(32)
            expiresAtMs = System.currentTimeMillis() + mins * 60_000L
            enabled = true
            connected = false
            reqCount.set(0)
            errorText = ""
            statusText = "relay.example へ接続中..."
            // Must come after enabled and sessionId are set, since connectLocked returns early
            // otherwise.
            connectLocked()

            heartbeatTask =
                exec.scheduleWithFixedDelay(
                    {
                        // runCatching keeps one failing tick from throwing, which would make
                        // scheduleWithFixedDelay suppress every later run.
                        runCatching { tickHeartbeat() }
                    },
                    20,
                    20,
                    TimeUnit.SECONDS,
                )
        }
        return getStatusJson()
    }

    fun stop(): JSONObject {
        synchronized(lock) {
            stopLocked(clearKeys = true)
            statusText = ""
            errorText = ""
        }
        return getStatusJson()
    }

    /**
     * Caller must hold lock. cancel(false) lets a running task finish; such a task then finds
     * enabled false and does nothing. The socket's later onClosed also returns early because
     * enabled is false.
     */
    private fun stopLocked(clearKeys: Boolean) {
        enabled = false
        connected = false
        heartbeatTask?.cancel(false)
        heartbeatTask = null
        reconnectTask?.cancel(false)
        reconnectTask = null
        runCatching { activeWs?.close(1000, "stopped") }
        activeWs = null
        if (clearKeys) {
            sessionId = ""
            deviceKey = ""
            clientKey = ""
            expiresAtMs = 0L
        }
    }

    private fun tickHeartbeat() {
        val now = System.currentTimeMillis()
        synchronized(lock) {
            if (!enabled) return
            // Expiry is checked here every 20 s as well as in onSocketDown, so a connected session
            // still ends on time.
            if (expiresAtMs > 0L && now >= expiresAtMs) {
                stopLocked(clearKeys = true)
                statusText = "有効期限切れのため自動切断しました。"
                return
            }
            val ws = activeWs
            if (ws != null && connected) {
                // Application-level keepalive ping.
                ws.send("{\"type\":\"ping\"}")
            }
        }
    }

    private fun connectLocked() {
        if (!enabled || sessionId.isEmpty()) return
        // Both keys travel in the query string; mySid ties this listener to the session that
        // created it.
        val wsUrl = "$RELAY_BASE_WSS/r/$sessionId/ws?dk=$deviceKey&ck=$clientKey"
        val req = Request.Builder().url(wsUrl).build()
        val mySid = sessionId

        activeWs =
            wsClient.newWebSocket(
                req,
                object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        synchronized(lock) {
                            // A socket that opens after stop or a restart closes itself instead of
                            // marking the new session connected.
                            if (!enabled || sessionId != mySid) {
                                webSocket.close(1000, "stale")
                                return
                            }
                            connected = true
                            errorText = ""
                            statusText = "接続中 (relay.example)"
                        }
                    }

                    override fun onMessage(webSocket: WebSocket, text: String) {
                        // Handed to the pool so the socket's reader thread is not blocked by the
                        // local HTTP call; replies can therefore go out in a different order than
                        // requests arrived, and the id is what pairs them.
                        exec.execute { handleWsMessage(webSocket, text) }
                    }

                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        // Echoing the close completes the close handshake, after which onClosed
                        // runs and schedules the reconnect.
                        webSocket.close(1000, null)
                    }

                    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                        onSocketDown(mySid, err = if (reason.isNotBlank()) "切断: $reason ($code)" else "")
                    }

                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        // For example a 403 with message "x" becomes "HTTP 403: x"; with neither
                        // part, the generic error text is used.
                        val code = response?.code?.let { "HTTP $it" } ?: ""
                        val msg = listOf(code, t.message ?: "").filter { it.isNotBlank() }.joinToString(": ")
                        onSocketDown(mySid, err = msg.ifBlank { "接続エラー" })
                    }
                },
            )
    }

    /**
     * Ignores callbacks from other sessions. A drop after the deadline ends the session instead of
     * reconnecting. Otherwise any pending reconnect is cancelled and a new one is scheduled for 3
     * s later.
     */
    private fun onSocketDown(sid: String, err: String) {
        synchronized(lock) {
            if (!enabled || sessionId != sid) return
            connected = false
            activeWs = null
            if (System.currentTimeMillis() >= expiresAtMs) {
                stopLocked(clearKeys = true)
                statusText = "有効期限切れのため自動切断しました。"
                return
            }
            errorText = err
            statusText = "再接続中..."
            reconnectTask?.cancel(false)
            reconnectTask =
                exec.schedule(
                    {
                        synchronized(lock) {
                            if (!enabled || sessionId != sid) return@synchronized
                            // Skips the reconnect if a socket was already opened in the meantime.
                            if (activeWs != null) return@synchronized
                            connectLocked()
                        }
                    },
                    3,
                    TimeUnit.SECONDS,
                )
        }
    }

    private fun handleWsMessage(ws: WebSocket, text: String) {
        // Malformed JSON and unknown message types are dropped without any reply.
        val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
        when (msg.optString("type", "")) {
            "http_req" -> {
                val id = msg.optString("id", "")
                // Without an id the reply could not be paired with its request, so the message is
                // dropped.
                if (id.isEmpty()) return
                reqCount.incrementAndGet()

                val method = msg.optString("method", "GET").uppercase()
                // "api" becomes "/api"; the query string is appended as received, with no
                // re-encoding.
                val path = msg.optString("path", "/").let { if (it.startsWith("/")) it else "/$it" }
                val query = msg.optString("query", "")
                val url =
                    buildString {
                        append(LOCAL_BASE)
                        append(path)
                        if (query.isNotEmpty()) {
                            append('?')
                            append(query)
                        }
                    }

                val resJson =
                    try {
                        val reqBuilder = Request.Builder().url(url)

                        // Forward request headers except host, content-length and connection.
                        msg.optJSONObject("headers")?.let { h ->
                            val it = h.keys()
                            while (it.hasNext()) {
                                val k = it.next()
                                val v = h.optString(k, "")
                                // These three are left out because OkHttp sets its own values for
                                // the loopback request.
                                if (k.equals("host", true)) continue
                                if (k.equals("content-length", true)) continue
                                if (k.equals("connection", true)) continue
                                if (v.isNotEmpty()) reqBuilder.header(k, v)
                            }
                        }

                        val bodyB64 = msg.optString("body_b64", "")
                        // The media type is looked up only under the lowercase key "content-type";
                        // another casing yields a body with no media type, though that header is
                        // still forwarded above.
                        val contentType =
                            msg.optJSONObject("headers")?.optString("content-type", "")?.takeIf { it.isNotBlank() }

                        // GET and HEAD go without a body; every other method gets one, empty when
                        // body_b64 is absent. Invalid base64 throws here and becomes a 502.
                        if (method != "GET" && method != "HEAD") {
                            val bytes = if (bodyB64.isNotEmpty()) Base64.decode(bodyB64, Base64.DEFAULT) else ByteArray(0)
                            val body = bytes.toRequestBody(contentType?.toMediaTypeOrNull())
                            reqBuilder.method(method, body)
                        } else {
                            reqBuilder.method(method, null)
                        }

                        // execute blocks this pool thread until the local response arrives; use
                        // closes the response afterwards.
                        localClient.newCall(reqBuilder.build()).execute().use { resp ->
                            val bytes = resp.body?.bytes() ?: ByteArray(0)
                            // A body over the limit is not sent cut short; it becomes the 502 error below.
                            val out =
                                if (bytes.size > MAX_BODY_BYTES) throw IOException("Response body over $MAX_BODY_BYTES bytes") else bytes

                            // Response headers.
                            val headers = JSONObject()
                            // Length and transfer-encoding headers are dropped because the body is
                            // re-encoded; a repeated header such as two Set-Cookie values is sent
                            // as a JSON array.
                            for (name in resp.headers.names()) {
                                if (name.equals("content-length", true)) continue
                                if (name.equals("transfer-encoding", true)) continue
                                val values = resp.headers.values(name)
                                if (values.size == 1) headers.put(name, values[0])
                                else if (values.size > 1) headers.put(name, JSONArray(values))
                            }

                            // The local status, including 4xx and 5xx, is passed through as is.
                            JSONObject()
                                .put("type", "http_res")
                                .put("id", id)
                                .put("status", resp.code)
                                .put("headers", headers)
                                .put("body_b64", Base64.encodeToString(out, Base64.NO_WRAP))
                        }
                    } catch (e: Exception) {
                        // Any failure, such as a refused connection, a timeout, an oversize body
                        // or bad base64, becomes a 502 reply with a JSON error body built from the
                        // exception message.
                        val errBody = JSONObject().put("error", e.message ?: "local_proxy_failed").toString()
                        JSONObject()
                            .put("type", "http_res")
                            .put("id", id)
                            .put("status", 502)
                            .put(
                                "headers",
                                JSONObject().put("content-type", "application/json; charset=utf-8"),
                            )
                            .put("body_b64", Base64.encodeToString(errBody.toByteArray(Charsets.UTF_8), Base64.NO_WRAP))
                    }

                // If sending fails, for example because the socket has closed, the reply is lost
                // and the request is not retried.
                runCatching { ws.send(resJson.toString()) }
            }
        }
    }

    fun getStatusJson(accessToken: String? = null): JSONObject {
        val now = System.currentTimeMillis()
        // Fields are read without the lock, so values may come from different moments. Remaining
        // time is rounded down; for example 90500 ms gives 90.
        val remainingSec = if (enabled && expiresAtMs > now) ((expiresAtMs - now) / 1000L).toInt() else 0
        val url =
            if (enabled && sessionId.isNotEmpty() && clientKey.isNotEmpty()) {
                // The shareable URL carries the client key and, when given, the access token; it
                // is empty while no session is active.
                val tok = accessToken?.takeIf { it.isNotBlank() }?.let { "&token=$it" } ?: ""
                "$RELAY_BASE_HTTPS/r/$sessionId/?k=$clientKey$tok"
            } else {
                ""
            }
        return JSONObject()
            .put("enabled", enabled)
            .put("connected", enabled && connected)
            .put("session_id", sessionId)
            .put("url", url)
            .put("expires_at_ms", expiresAtMs)
            .put("remaining_sec", remainingSec)
            .put("req_count", reqCount.get())
            .put("status_text", statusText)
            .put("error", errorText)
    }
}
