/*
 * Exercises LlmClient.complete against an LlmServer on a local URL, once per provider request
 * shape, and checks its error path. The converse helper builds one growing history in the order
 * the providers expect (user text, the assistant turn carrying its tool calls, then the tool
 * results that answer those calls by id) and sends it through two completions. A third completion
 * sends a lone user message with an image attached. Every test shares the server started in the
 * field initializer, which @After stops.
 */
package jp.dordenex.methings.agent

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Base64
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.LlmServer

class LlmClientTest {
    /**
     * JUnit builds a new test instance for each test, so each test starts its own server here and
     * stop() closes it afterwards.
     */
    private val server = LlmServer().start()
    private val client = LlmClient()
    private val memorySave = ToolSpec("memory_save", "Save a fact.", JSONObject().put("type", "object"))
    /**
     * A black 32x24 RGB image encoded as JPEG, then base64. It is attached both to a tool result
     * and to a user message, and the expected reply quotes its decoded byte count.
     */
    private val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        .let { Base64.getEncoder().encodeToString(it.toByteArray()) }

    @After
    fun stop() = server.stop()

    /** A tool call and its result with an image, then a user image. */
    private fun converse(settings: AgentSettings): ToolCall = runBlocking {
        val history = mutableListOf<ConversationMessage>(
            ConversationMessage.User("Remember it: memory_save {\"key\":\"color\",\"value\":\"blue\"}"))
        val first = client.complete(settings, history, listOf(memorySave))
        val call = first.toolCalls.single()
        assertEquals("memory_save", call.name)
        assertEquals("blue", call.arguments.getString("value"))
        // The assistant turn with its toolCalls has to come before the ToolResults that refer to
        // call.id, or the second request would hold a result with no matching call.
        history += ConversationMessage.Assistant(first.text, first.toolCalls)
        history += ConversationMessage.ToolResults(listOf(ToolResult(call.id, call.name, "saved color=blue", jpeg)))
        val second = client.complete(settings, history, listOf(memorySave))
        assertEquals(emptyList<ToolCall>(), second.toolCalls)
        // The reply echoes the tool's text and describes the attached image, which shows that the
        // image travelled inside the tool result.
        assertEquals("memory_save returned: saved color=blue (I see a 32x24 image of ${Base64.getDecoder().decode(jpeg).size} bytes.)", second.text)
        val seen = client.complete(settings, listOf(ConversationMessage.User("What is this?", jpeg)), emptyList())
        // Only the start and end of the reply are pinned down, and the trailing part counts the
        // prompt's words: "What is this?" gives 3.
        assertTrue(seen.text, seen.text.startsWith("I see a 32x24 image") && seen.text.endsWith("(3 words): What is this?"))
        call
    }

    @Test
    fun anthropicMessagesShape() {
        converse(AgentSettings(LlmProvider.ANTHROPIC, apiKey = "k", baseUrl = server.url, model = "stand-in"))
    }

    @Test
    fun openAiShapeSendsTheThoughtSignatureBack() {
        // The OpenAI-style base URL gets "v1" appended, while the Anthropic test uses the bare
        // server URL.
        val call = converse(AgentSettings(LlmProvider.OPENAI_COMPAT, apiKey = "k", baseUrl = server.url + "v1", model = "stand-in"))
        // The provider's extra data on the call (google.thought_signature) must be kept in
        // extraContent so that it can be sent back on the next turn.
        assertNotNull(call.extraContent!!.getJSONObject("google").getString("thought_signature"))
    }

    @Test
    fun providerErrorsSurfaceAsIOExceptions() = runBlocking {
        // Every provider is tried with a blank apiKey. The HTTP 401 has to surface as an
        // IOException whose message carries the status code and the server's text.
        for (provider in LlmProvider.entries) {
            val e = runCatching {
                client.complete(AgentSettings(provider, apiKey = "", baseUrl = server.url + "v1"), listOf(ConversationMessage.User("hi")), emptyList())
            }.exceptionOrNull()
            assertTrue(e.toString(), e is IOException)
            assertEquals("LLM API HTTP 401: Missing API key", e!!.message)
        }
    }
}
