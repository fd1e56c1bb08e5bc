/*
 * Runs RemoteRelayController against a MockWebServer playing the relay, whose address reaches the
 * controller through the methings.relay.url property. The first test follows a session through
 * start, WebSocket connection and stop. In the second, the relay sends an http_req over the socket
 * and the controller forwards it to a local server on port 33390; a 9 MiB body must come back as a
 * 502 reply. finally blocks clear the property and shut the servers down even when an assertion
 * fails.
 */
package jp.dordenex.methings.device

import android.app.Application
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RemoteRelayControllerTest {
    @Test
    fun relayStartsConnectsAndStops() {
        val relay = MockWebServer()
        // Answer the client's close frame so that stop() completes the WebSocket close handshake.
        relay.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }
        }))
        relay.start()
        System.setProperty("methings.relay.url", "http://127.0.0.1:${relay.port}")
        try {
            val ctl = RemoteRelayController(RuntimeEnvironment.getApplication())
            // With ttlMinutes = 1 the test expects remaining_sec between 290 and 300.
            val started = ctl.start(ttlMinutes = 1)
            val sid = started.getString("session_id")
            assertTrue(started.getBoolean("enabled"))
            assertTrue(started.getInt("remaining_sec") in 290..300)
            // The share url carries the session id and a k query value; the WebSocket request path
            // below carries the same id and a dk value.
            assertTrue(started.getString("url").startsWith("http://127.0.0.1:${relay.port}/r/$sid/?k="))

            val path = relay.takeRequest(5, TimeUnit.SECONDS)!!.path!!
            assertTrue(path, path.startsWith("/r/$sid/ws?dk="))
            val deadline = System.currentTimeMillis() + 5_000
            // The connection comes up asynchronously, so poll for up to 5 s before asserting.
            while (!ctl.isConnected() && System.currentTimeMillis() < deadline) Thread.sleep(20)
            assertTrue(ctl.getStatusJson().getBoolean("connected"))

            // Stopping clears both flags and empties the url.
            val stopped = ctl.stop()
            assertFalse(stopped.getBoolean("enabled") || stopped.getBoolean("connected"))
            assertEquals("", stopped.getString("url"))
        } finally {
            System.clearProperty("methings.relay.url")
            relay.shutdown()
        }
    }

    @Test
    fun aLocalResponseOverTheLimitComesBackAsAnError() {
        val local = MockWebServer()
        // A 9 MiB body on port 33390, where the controller sends the relay's request in this test.
        local.enqueue(MockResponse().setBody(Buffer().write(ByteArray(9 * 1024 * 1024))))
        local.start(33390)
        val replies = LinkedBlockingQueue<String>()
        val relay = MockWebServer()
        relay.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            // As soon as the socket opens, the relay asks for GET /big under request id r1.
            override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
                webSocket.send(JSONObject().put("type", "http_req").put("id", "r1").put("method", "GET").put("path", "/big").toString())
            }
            override fun onMessage(webSocket: WebSocket, text: String) { replies.add(text) }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }
        }))
        relay.start()
        System.setProperty("methings.relay.url", "http://127.0.0.1:${relay.port}")
        val ctl = RemoteRelayController(RuntimeEnvironment.getApplication())
        try {
            ctl.start(ttlMinutes = 1)
            // Wait up to 20 s for the reply, and fail through !! if none arrives; the oversized
            // body comes back as status 502 under the same id.
            val reply = JSONObject(replies.poll(20, TimeUnit.SECONDS)!!)
            assertEquals("r1", reply.getString("id"))
            assertEquals(502, reply.getInt("status"))
        } finally {
            ctl.stop()
            System.clearProperty("methings.relay.url")
            relay.shutdown()
            local.shutdown()
        }
    }
}
