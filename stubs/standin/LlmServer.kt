// Stand-in for an LLM provider: answers the Anthropic messages API (POST .../v1/messages) and
// OpenAI-compatible chat completions (POST .../chat/completions) over plain HTTP on 127.0.0.1,
// without streaming. Each reply is worked out from the request: after tool results it quotes them;
// when the last user text names an offered tool and holds a JSON object, it calls that tool with
// it; otherwise it echoes the user's text, describing an attached image by its size. Like Gemini,
// its OpenAI-shape tool calls carry a thought signature that must come back with the call. A blank
// API key gets the provider's 401 error. Point the LLM base URL setting at its url.
package standin

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves both API shapes from one handler: the path picks the shape, the key and JSON are checked,
 * the last turn is read into a Turn, and answer() gives the reply text and an optional tool call,
 * which each shape wraps in its own response JSON, with one counter numbering messages and tool
 * calls alike.
 */
class LlmServer(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val ids = AtomicInteger()

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    /** The last turn of a request, read the same way from either shape. */
    private class Turn(val text: String, val imageB64: String?, val toolResults: List<Pair<String, String>>?)

    init {
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            val anthropic = path.endsWith("/v1/messages")
            val req = runCatching { JSONObject(ex.requestBody.readBytes().decodeToString()) }.getOrNull()
            // Any non-blank key passes here, while the real Anthropic and OpenAI APIs check the
            // key and answer 401 to one they do not know.
            val key = if (anthropic) ex.requestHeaders.getFirst("x-api-key")
                else ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()
            val (status, body) = when {
                req == null || !(anthropic || path.endsWith("/chat/completions")) ->
                    404 to error(anthropic, "not_found_error", "No JSON endpoint at ${ex.requestMethod} $path")
                key.isNullOrBlank() -> 401 to error(anthropic, "authentication_error", "Missing API key")
                else -> runCatching { 200 to if (anthropic) anthropicReply(req) else openAiReply(req) }
                    .getOrElse { 400 to error(anthropic, "invalid_request_error", it.message ?: it.javaClass.simpleName) }
            }
            val bytes = body.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
            ex.close()
        }
    }

    fun start(): LlmServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun error(anthropic: Boolean, type: String, message: String): JSONObject {
        val err = JSONObject().put("type", type).put("message", message)
        return if (anthropic) JSONObject().put("type", "error").put("error", err) else JSONObject().put("error", err)
    }

    /** Text of the reply and the tool call it makes, if any. */
    private fun answer(turn: Turn, tools: List<String>): Pair<String, Pair<String, JSONObject>?> {
        val seen = turn.imageB64?.let { describeImage(it) }
        turn.toolResults?.let { results ->
            return (results.joinToString("; ") { (name, text) -> "$name returned: ${text.take(500)}" } +
                (seen?.let { " ($it)" } ?: "")) to null
        }
        val tool = tools.firstOrNull { Regex("\\b${Regex.escape(it)}\\b").containsMatchIn(turn.text) }
        val args = runCatching { JSONObject(turn.text.substring(turn.text.indexOf('{'), turn.text.lastIndexOf('}') + 1)) }.getOrNull()
        if (tool != null && args != null) return "Calling $tool." to (tool to args)
        val words = turn.text.split(Regex("\\s+")).count { it.isNotEmpty() }
        return listOfNotNull(seen, "You said ($words words): ${turn.text.take(400)}").joinToString(" ") to null
    }

    private fun describeImage(b64: String): String {
        val bytes = Base64.getDecoder().decode(b64)
        val img = ImageIO.read(ByteArrayInputStream(bytes)) ?: return "the ${bytes.size}-byte attachment is not an image I can read"
        return "I see a ${img.width}x${img.height} image of ${bytes.size} bytes."
    }

    private fun signature(id: String, name: String): String =
        MessageDigest.getInstance("SHA-256").digest("$id:$name".toByteArray()).joinToString("") { "%02x".format(it) }.take(24)

    // ── Anthropic messages API ──────────────────────────────────────────────

    private fun anthropicReply(req: JSONObject): JSONObject {
        val messages = req.getJSONArray("messages")
        val last = messages.getJSONObject(messages.length() - 1)
        val blocks = last.get("content").let { if (it is String) JSONArray().put(JSONObject().put("type", "text").put("text", it)) else it as JSONArray }
        val names = HashMap<String, String>()
        for (i in 0 until messages.length()) {
            val content = messages.getJSONObject(i).optJSONArray("content") ?: continue
            for (j in 0 until content.length()) content.getJSONObject(j).takeIf { it.optString("type") == "tool_use" }
                ?.let { names[it.getString("id")] = it.getString("name") }
        }
        var text = ""
        var image: String? = null
        var results: MutableList<Pair<String, String>>? = null
        for (i in 0 until blocks.length()) {
            val b = blocks.getJSONObject(i)
            when (b.getString("type")) {
                "text" -> text += b.getString("text")
                "image" -> image = b.getJSONObject("source").getString("data")
                "tool_result" -> {
                    val id = b.getString("tool_use_id")
                    val name = names[id] ?: throw IllegalArgumentException("tool_result for unknown tool_use_id $id")
                    val parts = b.get("content").let { if (it is String) JSONArray().put(JSONObject().put("type", "text").put("text", it)) else it as JSONArray }
                    var out = ""
                    for (k in 0 until parts.length()) {
                        val p = parts.getJSONObject(k)
                        if (p.getString("type") == "text") out += p.getString("text") else image = p.getJSONObject("source").getString("data")
                    }
                    (results ?: mutableListOf<Pair<String, String>>().also { results = it }) += name to out
                }
            }
        }
        val (reply, call) = answer(Turn(text, image, results), tools(req) { it.getString("name") })
        val content = JSONArray().put(JSONObject().put("type", "text").put("text", reply))
        call?.let { (name, args) ->
            content.put(JSONObject().put("type", "tool_use").put("id", "toolu_${ids.incrementAndGet()}").put("name", name).put("input", args))
        }
        // The request's model is only echoed back and never checked, where Anthropic answers an
        // unknown model with a not_found_error; the usage token counts that the real API returns
        // are left out.
        return JSONObject().put("id", "msg_${ids.incrementAndGet()}").put("type", "message").put("role", "assistant")
            .put("model", req.optString("model")).put("content", content)
            .put("stop_reason", if (call != null) "tool_use" else "end_turn")
    }

    private fun tools(req: JSONObject, name: (JSONObject) -> String): List<String> {
        val arr = req.optJSONArray("tools") ?: return emptyList()
        return (0 until arr.length()).map { name(arr.getJSONObject(it)) }
    }

    // ── OpenAI-compatible chat completions ──────────────────────────────────

    private fun openAiReply(req: JSONObject): JSONObject {
        val messages = (0 until req.getJSONArray("messages").length()).map { req.getJSONArray("messages").getJSONObject(it) }
        val names = HashMap<String, String>()
        for (m in messages) {
            val calls = m.optJSONArray("tool_calls") ?: continue
            for (i in 0 until calls.length()) {
                val c = calls.getJSONObject(i)
                val name = c.getJSONObject("function").getString("name")
                val sig = c.optJSONObject("extra_content")?.optJSONObject("google")?.optString("thought_signature")
                require(sig == signature(c.getString("id"), name)) { "Function call $name is missing its thought_signature." }
                names[c.getString("id")] = name
            }
        }
        // Trailing tool messages, and the user turn with their images that may follow them
        var end = messages.size
        var text = ""
        var image: String? = null
        val tail = messages.last()
        if (tail.getString("role") == "user") {
            val content = tail.get("content")
            if (content is String) text = content else for (i in 0 until (content as JSONArray).length()) {
                val p = content.getJSONObject(i)
                if (p.getString("type") == "text") text += p.getString("text")
                else image = p.getJSONObject("image_url").getString("url").substringAfter("base64,")
            }
            end--
        }
        val toolMsgs = messages.subList(0, end).takeLastWhile { it.getString("role") == "tool" }
        val results = if (toolMsgs.isEmpty()) null else toolMsgs.map {
            (names[it.getString("tool_call_id")] ?: throw IllegalArgumentException("tool message for unknown call ${it.getString("tool_call_id")}")) to it.getString("content")
        }
        val (reply, call) = answer(Turn(text, image, results), tools(req) { it.getJSONObject("function").getString("name") })
        val message = JSONObject().put("role", "assistant").put("content", reply)
        call?.let { (name, args) ->
            val id = "call_${ids.incrementAndGet()}"
            message.put("tool_calls", JSONArray().put(JSONObject().put("id", id).put("type", "function")
                .put("function", JSONObject().put("name", name).put("arguments", args.toString()))
                .put("extra_content", JSONObject().put("google", JSONObject().put("thought_signature", signature(id, name))))))
        }
        // Unlike real OpenAI chat completion responses, this one carries no created time and no
        // usage counts.
        return JSONObject().put("id", "chatcmpl-${ids.incrementAndGet()}").put("object", "chat.completion")
            .put("model", req.optString("model"))
            .put("choices", JSONArray().put(JSONObject().put("index", 0).put("message", message)
                .put("finish_reason", if (call != null) "tool_calls" else "stop")))
    }

    companion object {
        /** Usage: LlmServer <port>; serves until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = LlmServer(args.getOrNull(0)?.toInt() ?: 33397).start()
            println("LLM provider stand-in at ${server.url} (Anthropic: this url; OpenAI-compatible: ${server.url}v1)")
        }
    }
}
