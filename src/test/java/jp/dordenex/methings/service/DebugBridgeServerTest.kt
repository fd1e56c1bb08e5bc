/*
 * Drives the HTTP server that AgentForegroundService starts, through real sockets on a fixed local
 * port, with one test for each group of routes: the page, chat and sessions, settings, memory and
 * programs, USB and board code, setup flags, CLI events, the JSON-RPC endpoint at /mcp, and a
 * relay round trip. The get, post and rpc helpers fail the test on any status other than 200 and
 * parse the body as JSON. The http helper returns the raw status and text, so it is used wherever
 * an error code is checked.
 */
package jp.dordenex.methings.service

import android.Manifest
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import jp.dordenex.methings.MethingsApp
import jp.dordenex.methings.agent.AgentRunnerTest
import jp.dordenex.methings.usb.UsbSerialTest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Each route group through a real socket to the server that AgentForegroundService starts. */
@RunWith(RobolectricTestRunner::class)
class DebugBridgeServerTest {
    private val app = RuntimeEnvironment.getApplication() as MethingsApp
    /**
     * JUnit 4 builds a new instance of the class for every test method, so this initializer gives
     * every test its own created service; stopService destroys it again after the test.
     */
    private val service = Robolectric.buildService(AgentForegroundService::class.java).create()

    @After
    fun stopService() {
        service.destroy()
    }

    private fun http(method: String, url: String, body: String? = null): Pair<Int, String> {
        // Absolute URLs are used unchanged, which the relay test needs for the URL the relay hands
        // out; a bare path is joined to the local server's fixed base.
        val c = URL(if (url.startsWith("http")) url else "http://127.0.0.1:33390$url").openConnection() as HttpURLConnection
        c.requestMethod = method
        if (body != null) {
            c.doOutput = true
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        // HttpURLConnection throws from inputStream for status 400 and above, so those bodies come
        // from errorStream; a null stream gives an empty body.
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        return c.responseCode to (stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: "")
    }

    /**
     * The body is passed as assertEquals' message, so a wrong status prints the server's reply;
     * the expected 200 and the actual code follow it.
     */
    private fun get(path: String) = JSONObject(http("GET", path).also { assertEquals(it.second, 200, it.first) }.second)

    private fun post(path: String, body: String = "{}") = JSONObject(http("POST", path, body).also { assertEquals(it.second, 200, it.first) }.second)

    /**
     * Wraps the call in a JSON-RPC 2.0 request with fixed id 7 and returns only its result object.
     * params is spliced in as raw text, so it must already be valid JSON.
     */
    private fun rpc(method: String, params: String = "{}") =
        post("/mcp", """{"jsonrpc":"2.0","id":7,"method":"$method","params":$params}""").getJSONObject("result")

    @Test
    fun pageChatAndSessions() {
        val (code, page) = http("GET", "/")
        assertEquals(page, 200, code)
        assertTrue(page.contains("me.things"))
        // No CLI harness is set up here, so the send is expected to end at once with an error
        // entry, and running is already false when the entries are read.
        post("/api/chat/send", """{"text":"hello"}""")
        val chat = get("/api/chat/entries")
        val last = chat.getJSONArray("entries").let { it.getJSONObject(it.length() - 1) }
        assertEquals("error", last.getString("role"))
        assertEquals("External CLI Harness 未設定", last.getString("title"))
        assertFalse(chat.getBoolean("running"))

        val first = get("/api/sessions").getString("active_id")
        post("/api/sessions/new")
        assertNotEquals(first, get("/api/sessions").getString("active_id"))
        // Raw http keeps the export as text, so it can be posted back to import unchanged; the
        // imported session is then expected to be the active one.
        val exported = http("GET", "/api/sessions/export?id=$first").second
        assertTrue(exported.contains("hello"))
        val imported = post("/api/sessions/import", exported).getString("id")
        assertEquals(imported, get("/api/sessions").getString("active_id"))
        // Error paths: 400 for an import body that is not JSON, and 404 for an unknown session id
        // and for an unknown API path.
        assertEquals(400, http("POST", "/api/sessions/import", "not json").first)
        assertEquals(404, http("GET", "/api/sessions/export?id=nosuch").first)
        assertEquals(404, http("GET", "/api/nosuch").first)
    }

    @Test
    fun settingsMemoryAndPrograms() {
        val s = post("/api/settings", """{"provider":"openai","api_key":"sk-1","model":"m1"}""")
        assertEquals("openai", s.getString("provider"))
        // The reply and the app's own settings store are both checked, so the route is known to
        // write the store that the app reads.
        assertEquals("sk-1", app.settingsStore.settings.value.apiKey)
        assertEquals(6, get("/api/settings").getJSONArray("presets").length())

        // The value is written straight into the store and read back through the API, so the route
        // must read the same store.
        app.memoryStore.save("robot", "two wheels")
        assertEquals("two wheels", get("/api/memory").getJSONArray("items").getJSONObject(0).getString("value"))
        assertTrue(post("/api/memory/delete", """{"key":"robot"}""").getBoolean("ok"))
        assertEquals(0, get("/api/memory").getJSONArray("items").length())

        // Counting first lets the delete check compare lengths instead of assuming that the list
        // starts empty.
        val before = get("/api/programs").getJSONArray("programs").length()
        val p = post("/api/programs/upsert", """{"name":"blink","prompt":"blink the LED","trigger":"manual","interval_sec":5}""")
        // The requested interval of 5 comes back as 10, so the stored interval can differ from the
        // one sent.
        assertEquals(10, p.getInt("interval_sec"))
        post("/api/programs/enabled", """{"id":"${p.getString("id")}","enabled":true}""")
        assertTrue(get("/api/programs").getJSONArray("programs").getJSONObject(0).getBoolean("enabled"))
        post("/api/programs/delete", """{"id":"${p.getString("id")}"}""")
        assertEquals(before, get("/api/programs").getJSONArray("programs").length())
    }

    @Test
    fun usbDevicesStateAndMicroPythonOnTheBoard() {
        // Attaches the board through the shadow UsbManager, as UsbSerialTest does, so the route
        // lists a device with a driver.
        UsbSerialTest.attachBoard(app)
        assertEquals("CdcAcmSerialDriver", get("/api/usb/devices").getJSONArray("devices").getJSONObject(0).getString("driver"))
        assertTrue(post("/api/usb/open").getString("text").startsWith("Opened ESP32-S3"))
        try {
            assertTrue(get("/api/usb/state").getBoolean("connected"))
            assertEquals("42\n", post("/api/mpy/exec", """{"code":"print(6*7)"}""").getString("stdout"))
        } finally {
            post("/api/usb/close")
        }
        assertEquals(400, http("POST", "/api/usb/write", """{"data":"x"}""").first)
    }

    @Test
    fun setupFlagsAndTermuxActions() {
        // Only the camera permission is granted, so the location flag is expected to be not ok and
        // to name the action that requests that permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val setup = get("/api/setup")
        // Maps every flag's key to its object. associateBy keeps the last of any duplicate keys,
        // so the size of 8 also requires distinct keys.
        val flags = setup.getJSONArray("flags").let { a -> (0 until a.length()).map { a.getJSONObject(it) }.associateBy { it.getString("key") } }
        assertEquals(8, flags.size)
        assertTrue(flags.getValue("camera").getBoolean("ok"))
        assertFalse(flags.getValue("location").getBoolean("ok"))
        assertEquals("requestLocationPermission", flags.getValue("location").getString("fix"))
        // The Robolectric package manager has no Termux package installed, so setup reports the
        // first stage.
        assertEquals("need_termux", setup.getJSONObject("termux").getString("stage"))
        assertFalse(setup.getJSONObject("relay").getBoolean("enabled"))

        post("/api/termux/select_cli", """{"cli":"codex"}""")
        assertEquals("codex", get("/api/setup").getJSONObject("termux").getString("selected_cli"))
        // An unknown CLI name is refused with 400.
        assertEquals(400, http("POST", "/api/termux/select_cli", """{"cli":"nosuch"}""").first)
    }

    @Test
    fun cliEventsFeedTheRun() {
        // readyClaude prepares the app so that a send starts a run instead of failing at once as
        // it does in pageChatAndSessions.
        AgentRunnerTest.readyClaude(app)
        post("/api/chat/send", """{"text":"blink the LED"}""")
        assertTrue(get("/api/chat/entries").getBoolean("running"))
        // The run id is read from the next service intent that Robolectric recorded as started,
        // which is the one the send fired.
        val runId = AgentRunnerTest.runIdOf(shadowOf(app).nextStartedService)
        // Posts events the way the relay does, one JSON line per POST, tagged with run_id and cli
        // in the query; the _methings_done packet ends the run, and its assistant text becomes the
        // last entry.
        post("/cli/event?run_id=$runId&cli=claude", """{"type":"assistant","message":{"content":[{"type":"text","text":"LED is blinking."}]}}""")
        post("/cli/event?run_id=$runId&cli=claude", """{"_methings_done":true,"rc":0}""")
        val chat = get("/api/chat/entries")
        assertFalse(chat.getBoolean("running"))
        assertEquals("LED is blinking.", chat.getJSONArray("entries").let { it.getJSONObject(it.length() - 1) }.getString("text"))
    }

    @Test
    fun mcpListsAndCallsTools() {
        assertEquals("methings", rpc("initialize", """{"protocolVersion":"2025-03-26"}""").getJSONObject("serverInfo").getString("name"))
        // A notification carries no id, so the endpoint answers 202 with no result; raw http is
        // used because post would demand 200.
        assertEquals(202, http("POST", "/mcp", """{"jsonrpc":"2.0","method":"notifications/initialized"}""").first)
        val tools = rpc("tools/list").getJSONArray("tools")
        assertTrue((0 until tools.length()).any { tools.getJSONObject(it).getString("name") == "memory_save" })

        assertFalse(rpc("tools/call", """{"name":"memory_save","arguments":{"key":"robot","value":"two wheels"}}""").getBoolean("isError"))
        // memory_list returns its data as JSON text inside the first content item, so that text is
        // parsed a second time.
        val listed = rpc("tools/call", """{"name":"memory_list","arguments":{}}""").getJSONArray("content").getJSONObject(0)
        assertEquals("two wheels", JSONObject(listed.getString("text")).getJSONArray("items").getJSONObject(0).getString("value"))
        // An unknown method gives a JSON-RPC error object with -32601, the standard "method not
        // found" code, at HTTP 200 rather than a result.
        assertEquals(-32601, post("/mcp", """{"jsonrpc":"2.0","id":8,"method":"nosuch"}""").getJSONObject("error").getInt("code"))
    }

    @Test
    fun aRequestThroughTheRelayStandInReachesTheApp() {
        // Runs the relay script with node and the argument 0; the first line the process prints to
        // stdout is taken as the relay's URL.
        val relay = ProcessBuilder("node", File("stubs/relay-server/relay.mjs").absolutePath, "0").start()
        try {
            System.setProperty("methings.relay.url", relay.inputStream.bufferedReader().readLine())
            val url = post("/api/relay/start", """{"ttl_minutes":5}""").getString("url")
            val deadline = System.currentTimeMillis() + 5_000
            // Polls every 20 ms for up to 5 s. If the controller never connects, the loop stops at
            // the deadline and the GET below fails instead.
            while (!app.remoteRelayController.isConnected() && System.currentTimeMillis() < deadline) Thread.sleep(20)
            val (code, page) = http("GET", url)
            assertEquals(200, code)
            // The page fetched through the relay must match the page fetched directly.
            assertEquals(http("GET", "/").second, page)
        } finally {
            // Stops the relay session, clears the system property so it does not leak into later
            // tests in the same JVM, and kills the node process.
            post("/api/relay/stop")
            System.clearProperty("methings.relay.url")
            relay.destroy()
        }
    }
}
