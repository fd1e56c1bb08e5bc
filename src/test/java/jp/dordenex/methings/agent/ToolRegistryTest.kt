/*
 * Sends tool calls by name through the ToolRegistry that MethingsApp builds, one test per
 * controller group: memory, scripting, USB serial and MicroPython, SLAM, ADB and device info, plus
 * error handling. The run helper returns the raw ToolResult, so error results can be inspected.
 * The json helper first asserts that the result is not an error, showing the text as the failure
 * message, then parses the text as a JSON object. Side effects are checked directly on
 * app.memoryStore.
 */
package jp.dordenex.methings.agent

import jp.dordenex.methings.MethingsApp
import jp.dordenex.methings.usb.UsbSerialTest
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** One tool call a controller group, through the registry that MethingsApp builds. */
@RunWith(RobolectricTestRunner::class)
class ToolRegistryTest {
    private val app = RuntimeEnvironment.getApplication() as MethingsApp

    private fun run(name: String, args: String = "{}"): ToolResult =
        runBlocking { app.toolRegistry.execute(ToolCall("c1", name, JSONObject(args))) }

    private fun json(name: String, args: String = "{}"): JSONObject = run(name, args).also { assertFalse(it.text, it.isError) }.text.let(::JSONObject)

    @Test
    fun memoryToolsSaveListAndDelete() {
        json("memory_save", """{"key":"robot","value":"two wheels"}""")
        // memory_list returns the items array, and the saved fact is at index 0.
        assertEquals("two wheels", json("memory_list").getJSONArray("items").getJSONObject(0).getString("value"))
        assertTrue(json("memory_delete", """{"key":"robot"}""").getBoolean("ok"))
        assertEquals(0, app.memoryStore.items.value.size)
    }

    @Test
    fun runScriptCallsToolsAndRequiresSavedModules() {
        // A saved library becomes reachable by name from require() inside run_script.
        json("script_lib_save", """{"name":"twice","code":"module.exports = n => n * 2;"}""")
        val result = json("run_script",
            """{"code":"const twice = require('twice'); const saved = tool('memory_save', {key: 'k', value: 'v'}); return twice(21) + ':' + saved.ok;"}""")
        assertEquals("42:true", result.getString("return_value"))
        // tool_calls counts the tool() calls the script made: here, one.
        assertEquals(1, result.getInt("tool_calls"))
        assertEquals("v", app.memoryStore.items.value.single().value)
    }

    @Test
    fun serialAndMicroPythonToolsReachTheBoard() {
        // A USB board is attached before any serial tool runs, so serial_list finds a device with
        // a CDC-ACM driver.
        UsbSerialTest.attachBoard(app)
        assertEquals("CdcAcmSerialDriver", json("serial_list").getJSONArray("devices").getJSONObject(0).getString("driver"))
        assertTrue(json("serial_open").getBoolean("ok"))
        try {
            assertEquals("42\n", json("mpy_exec", """{"code":"print(6*7)"}""").getString("stdout"))
        } finally {
            // The port is closed in finally, even if the exec assertion fails.
            json("serial_close")
        }
        // Once the port is closed, mpy_exec returns an error result instead of throwing.
        assertTrue(run("mpy_exec", """{"code":"print(1)"}""").isError)
    }

    @Test
    fun slamToolsRecordAMoveAndRenderTheMap() {
        json("slam_reset")
        // From the reset pose, a 0.5 m move with a 90° turn reports no collision and lands at x ≈
        // 0.5.
        val move = json("slam_record_move", """{"distance_m":0.5,"yaw_deg":90}""")
        assertEquals("none", move.getString("collision_type"))
        assertEquals(0.5, move.getJSONObject("pose").getDouble("x"), 0.01)
        // slam_map returns its map as an image on the result, not as JSON text.
        assertNotNull(run("slam_map").imageBase64Jpeg)
    }

    @Test
    fun adbStatusAndDeviceInfoAnswer() {
        assertFalse(json("adb_status").getBoolean("connected"))
        // adb_exec without a connection gives a result whose text says the device is not
        // connected.
        assertTrue(run("adb_exec", """{"command":"echo hi"}""").text.contains("not connected"))
        val info = json("device_info")
        assertEquals(false, info.getJSONObject("usb_serial").getBoolean("connected"))
        assertTrue(info.has("accessibility"))
    }

    @Test
    fun unknownToolsAndMissingArgumentsGiveErrorResults() {
        val unknown = run("warp_drive")
        assertTrue(unknown.isError)
        // An unknown name gives an error result whose JSON text names the tool.
        assertEquals("Unknown tool: warp_drive", JSONObject(unknown.text).getString("error"))
        // A missing required argument also comes back as an error result rather than an exception.
        assertTrue(run("memory_save", """{"value":"no key"}""").isError)
        assertTrue(run("screen_tree").text.contains("Accessibility service is not enabled"))
    }
}
