/*
 * Sends one request to the configured LLM provider and returns its whole reply (no streaming).
 * ANTHROPIC speaks the messages API under <baseUrl>/v1/messages; OPENAI_COMPAT speaks chat
 * completions under <baseUrl>/chat/completions (OpenAI, Gemini's OpenAI endpoint, OpenRouter).
 * Both carry the system prompt, text and base64 JPEG images, tool specs, tool calls and tool
 * results. A tool call's extraContent (such as Gemini's thought signature) goes back in the
 * assistant turn as the provider gave it. A failed request throws an IOException whose message
 * holds the HTTP status and the provider's error text; cancelling the caller cancels the call.
 */
package jp.dordenex.methings.agent

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no per-request state besides the shared OkHttpClient; each complete call builds its own
 * request and body from the settings and messages it is given.
 */
class LlmClient {

    /**
     * The 180 s read timeout bounds the wait for the whole reply, which arrives only once the
     * model has finished because nothing is streamed.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .build()

    /**
     * Picks the wire shape by provider, sends it and parses the reply with the matching parser;
     * transport and HTTP errors surface as IOException from send, a non-JSON body as a JSON parse
     * error.
     */
    suspend fun complete(
        settings: AgentSettings,
        messages: List<ConversationMessage>,
        tools: List<ToolSpec>,
    ): LlmResponse {
        // Trailing slashes go first, so a base ending in "/v1/" becomes ".../v1" and the Anthropic
        // branch appends only "/messages" instead of doubling the "/v1" segment.
        val base = settings.baseUrl.trim().trimEnd('/')
        // Any provider other than ANTHROPIC takes the OpenAI-compatible path.
        val anthropic = settings.provider == LlmProvider.ANTHROPIC
        val request = if (anthropic) {
            // Anthropic authenticates with the x-api-key header and needs a fixed
            // anthropic-version header on every request.
            Request.Builder()
                .url(if (base.endsWith("/v1")) "$base/messages" else "$base/v1/messages")
                .header("x-api-key", settings.apiKey)
                .header("anthropic-version", "2023-06-01")
                .post(anthropicBody(settings, messages, tools).toString().toRequestBody(JSON_TYPE))
        } else {
            // Here "/chat/completions" is appended directly, so any version segment must already
            // be part of the configured base URL.
            Request.Builder()
                .url("$base/chat/completions")
                .header("Authorization", "Bearer ${settings.apiKey}")
                .post(openAiBody(settings, messages, tools).toString().toRequestBody(JSON_TYPE))
        }.build()
        // JSONObject's constructor throws on a body that is not a JSON object, even after a 2xx
        // status.
        val json = JSONObject(send(request))
        return if (anthropic) parseAnthropic(json) else parseOpenAi(json)
    }

    /**
     * Bridges OkHttp's asynchronous callback to a suspending call: exactly one of onFailure or
     * onResponse resumes the coroutine.
     */
    private suspend fun send(request: Request): String = suspendCancellableCoroutine { cont ->
        val call = httpClient.newCall(request)
        // Registered before enqueue, so cancelling the calling coroutine also aborts the in-flight
        // HTTP call.
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = cont.resumeWithException(e)

            // runCatching turns the IOException thrown for a non-2xx status into a failed result,
            // so the caller sees it thrown from send.
            override fun onResponse(call: Call, response: Response) = cont.resumeWith(runCatching {
                // use closes the response whether the body is returned or the status check throws.
                response.use { r ->
                    val body = r.body?.string().orEmpty()
                    // For example a 401 with body {"error":{"message":"bad key"}} becomes "LLM API
                    // HTTP 401: bad key"; an unparseable body is quoted up to 500 characters.
                    if (!r.isSuccessful) throw IOException("LLM API HTTP ${r.code}: ${errorText(body)}")
                    body
                }
            })
        })
    }

    /** Both shapes put the message under error.message; anything else is shown as sent. */
    private fun errorText(body: String): String =
        runCatching { JSONObject(body).getJSONObject("error").getString("message") }.getOrNull() ?: body.take(500)

    // ── Anthropic messages API ──────────────────────────────────────────────

    private fun anthropicBody(settings: AgentSettings, messages: List<ConversationMessage>, tools: List<ToolSpec>): JSONObject {
        val out = JSONArray()
        for (m in messages) when (m) {
            is ConversationMessage.User -> out.put(JSONObject().put("role", "user").put("content", JSONArray().apply {
                // The image block comes before the text block in the same user turn.
                m.imageBase64Jpeg?.let { put(anthropicImage(it)) }
                // Text is sent when non-empty, or when there is no image, so every user turn has
                // at least one block; an image with empty text sends the image alone.
                if (m.text.isNotEmpty() || m.imageBase64Jpeg == null) put(JSONObject().put("type", "text").put("text", m.text))
            }))
            is ConversationMessage.Assistant -> out.put(JSONObject().put("role", "assistant").put("content", JSONArray().apply {
                // Blank assistant text is left out; any tool_use blocks follow in their original
                // order.
                if (m.text.isNotBlank()) put(JSONObject().put("type", "text").put("text", m.text))
                for (c in m.toolCalls) {
                    // The arguments object is sent as the structured input field, not as a string.
                    put(JSONObject().put("type", "tool_use").put("id", c.id).put("name", c.name).put("input", c.arguments))
                }
            }))
            is ConversationMessage.ToolResults -> out.put(JSONObject().put("role", "user").put("content", JSONArray().apply {
                for (r in m.results) {
                    val content = JSONArray().put(JSONObject().put("type", "text").put("text", r.text))
                    // A result's image goes inside its tool_result content, after the text.
                    r.imageBase64Jpeg?.let { content.put(anthropicImage(it)) }
                    put(JSONObject().put("type", "tool_result").put("tool_use_id", r.toolCallId)
                        .put("content", content).put("is_error", r.isError))
                }
            }))
        }
        // max_tokens is a required field of the messages API, fixed here at MAX_TOKENS.
        val body = JSONObject().put("model", settings.model).put("max_tokens", MAX_TOKENS).put("messages", out)
        // The system prompt is a top-level field here, not a message.
        if (settings.systemPrompt.isNotBlank()) body.put("system", settings.systemPrompt)
        if (tools.isNotEmpty()) body.put("tools", JSONArray().apply {
            tools.forEach { put(JSONObject().put("name", it.name).put("description", it.description).put("input_schema", it.parametersSchema)) }
        })
        return body
    }

    private fun anthropicImage(b64: String) = JSONObject().put("type", "image")
        .put("source", JSONObject().put("type", "base64").put("media_type", "image/jpeg").put("data", b64))

    /**
     * Text blocks are concatenated in order and tool_use blocks collected; any other block type is
     * skipped.
     */
    private fun parseAnthropic(json: JSONObject): LlmResponse {
        val text = StringBuilder()
        val calls = mutableListOf<ToolCall>()
        val content = json.optJSONArray("content") ?: JSONArray()
        for (i in 0 until content.length()) {
            val block = content.getJSONObject(i)
            when (block.optString("type")) {
                "text" -> text.append(block.optString("text"))
                "tool_use" -> calls += ToolCall(block.getString("id"), block.getString("name"), block.optJSONObject("input") ?: JSONObject())
            }
        }
        // A missing or empty stop_reason becomes null.
        return LlmResponse(text.toString(), calls, json.optString("stop_reason").ifEmpty { null })
    }

    // ── OpenAI-compatible chat completions ──────────────────────────────────

    private fun openAiBody(settings: AgentSettings, messages: List<ConversationMessage>, tools: List<ToolSpec>): JSONObject {
        val out = JSONArray()
        // Chat completions carries the system prompt as the first message.
        if (settings.systemPrompt.isNotBlank()) out.put(JSONObject().put("role", "system").put("content", settings.systemPrompt))
        // A user turn without an image sends a plain string; with one it sends a parts array of
        // text then image.
        for (m in messages) when (m) {
            is ConversationMessage.User -> out.put(JSONObject().put("role", "user").put("content",
                if (m.imageBase64Jpeg == null) m.text else JSONArray().put(openAiText(m.text)).put(openAiImage(m.imageBase64Jpeg))))
            is ConversationMessage.Assistant -> out.put(JSONObject().put("role", "assistant")
                .put("content", m.text.ifEmpty { null } ?: JSONObject.NULL)
                .apply {
                    if (m.toolCalls.isNotEmpty()) put("tool_calls", JSONArray().apply {
                        // Arguments are serialized to a JSON string, and extra_content is echoed
                        // back unchanged when the call carried one.
                        for (c in m.toolCalls) put(JSONObject().put("id", c.id).put("type", "function")
                            .put("function", JSONObject().put("name", c.name).put("arguments", c.arguments.toString()))
                            .apply { c.extraContent?.let { put("extra_content", it) } })
                    })
                })
            is ConversationMessage.ToolResults -> {
                // One tool message per result, in the same order as the results.
                for (r in m.results) {
                    out.put(JSONObject().put("role", "tool").put("tool_call_id", r.toolCallId).put("content", r.text))
                }
                // A tool message holds text only, so the results' images follow in one user turn.
                val images = m.results.filter { it.imageBase64Jpeg != null }
                if (images.isNotEmpty()) out.put(JSONObject().put("role", "user").put("content", JSONArray().apply {
                    // Each image is preceded by a text part naming the tool it came from, so
                    // several images stay distinguishable.
                    for (r in images) put(openAiText("[image from ${r.toolName}]")).put(openAiImage(r.imageBase64Jpeg!!))
                }))
            }
        }
        // No max_tokens is sent on this path, so the provider's own default applies.
        val body = JSONObject().put("model", settings.model).put("messages", out)
        if (tools.isNotEmpty()) body.put("tools", JSONArray().apply {
            tools.forEach {
                put(JSONObject().put("type", "function").put("function",
                    JSONObject().put("name", it.name).put("description", it.description).put("parameters", it.parametersSchema)))
            }
        })
        return body
    }

    private fun openAiText(text: String) = JSONObject().put("type", "text").put("text", text)

    private fun openAiImage(b64: String) = JSONObject().put("type", "image_url")
        .put("image_url", JSONObject().put("url", "data:image/jpeg;base64,$b64"))

    /**
     * Only the first choice is read; a reply without choices or message throws.
     */
    private fun parseOpenAi(json: JSONObject): LlmResponse {
        val choice = json.getJSONArray("choices").getJSONObject(0)
        val message = choice.getJSONObject("message")
        val calls = mutableListOf<ToolCall>()
        val toolCalls = message.optJSONArray("tool_calls") ?: JSONArray()
        for (i in 0 until toolCalls.length()) {
            val tc = toolCalls.getJSONObject(i)
            val fn = tc.getJSONObject("function")
            // optString gives an empty string for missing arguments, which become an empty object;
            // arguments that are not valid JSON throw.
            val args = fn.optString("arguments")
            calls += ToolCall(
                id = tc.optString("id").ifEmpty { "call_$i" },
                name = fn.getString("name"),
                arguments = if (args.isBlank()) JSONObject() else JSONObject(args),
                extraContent = tc.optJSONObject("extra_content"),
            )
        }
        // isNull is true for both a missing and a JSON-null content, which gives empty text.
        val text = if (message.isNull("content")) "" else message.optString("content")
        // A null or missing finish_reason becomes null rather than the string "null".
        return LlmResponse(text, calls, if (choice.isNull("finish_reason")) null else choice.optString("finish_reason"))
    }

    companion object {
        /**
         * Media type for both request bodies.
         */
        private val JSON_TYPE = "application/json".toMediaType()
        /**
         * Reply cap sent only on Anthropic requests.
         */
        private const val MAX_TOKENS = 8192
    }
}
