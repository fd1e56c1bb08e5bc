/*
 * Drives the app's wireless ADB jobs end to end against a paired phone shell, whose file tree and
 * Termux tree sit in temporary folders named by system properties. Each test pairs first. It then
 * calls the controller directly or runs tools through the tool registry inside Host.serve. It
 * checks the returned values and what the shell leaves behind: installed packages, secure settings
 * and log files. The properties and host state are restored after each test.
 */
package jp.dordenex.methings.device

import android.content.pm.PackageInfo
import android.provider.Settings
import java.io.File
import jp.dordenex.methings.MethingsApp
import jp.dordenex.methings.agent.ToolCall
import jp.dordenex.methings.start.Host
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.UpdateServer

/** The app's wireless ADB jobs through the adbd stand-in's phone shell, the host doing what the phone's system does. */
@RunWith(RobolectricTestRunner::class)
class PhoneShellTest {
    /**
     * Holds the phone and Termux root folders; JUnit deletes it after each test.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication() as MethingsApp
    private val adb get() = app.toolRegistry.localAdbController

    /**
     * Runs one tool call the way the agent does, inside Host.serve, and returns its ToolResult.
     */
    private fun tool(name: String, args: String = "{}") = Host.serve(app) { app.toolRegistry.execute(ToolCall("c1", name, JSONObject(args))) }

    @Before
    fun pair() {
        // Roots for the phone's and Termux's files; the self-update test reads its log back from
        // under methings.phone.root.
        System.setProperty("methings.phone.root", tmp.newFolder("phone").path)
        System.setProperty("methings.termux.root", tmp.newFolder("termux").path)
        // A Termux package in the shadow package manager, which the setup log later reports as
        // already installed.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.termux"; versionName = "0.118.1" })
        Host.install(app)
        Host.runsAppServices = false // the foreground service's server on 33390, which another run may hold
        // Pairs with port 37123 and code 123456; getOrThrow fails the setup if pairing does not
        // succeed.
        Host.serve(app) { adb.pair(37123, "123456", null).getOrThrow() }
    }

    @After
    fun clear() {
        System.clearProperty("methings.phone.root")
        System.clearProperty("methings.termux.root")
        Host.runsAppServices = true
        // Takes every activity the host started through pause, stop and destroy, then empties the
        // list.
        Host.activities.onEach { it.pause().stop().destroy() }.clear()
    }

    @Test
    fun oneTapSetupGrantsEnablesAndInstallsThroughThePhoneShell() {
        // Auto-setup with Claude Code as the only CLI; the joined log serves as the failure
        // message of each assertion below.
        val res = Host.serve(app) { adb.runOneTapAutoSetup(app.termuxBootstrap, listOf("claude")) }
        val log = adb.getStatusJson().getJSONArray("auto_setup_logs").join("\n")
        assertEquals(log, "1-Tap Auto-Setup complete!", res.getOrNull())
        for (line in listOf("Termux already installed (skipped).", "Termux bootstrap unpacked", "Ubuntu base environment ready!", "Claude Code (claude) installed successfully!")) {
            assertTrue(log, line in log)
        }
        // After setup every listed capability flag must read true, and the accessibility service
        // must be enabled in Settings.Secure.
        val caps = JSONObject(tool("device_capabilities_status").text)
        for (flag in listOf("camera", "location", "post_notifications", "notifications", "battery", "overlay", "install_packages")) {
            assertTrue(flag, caps.getBoolean(flag))
        }
        assertEquals("jp.dordenex.methings/jp.dordenex.methings.accessibility.AgentAccessibilityService",
            Settings.Secure.getString(app.contentResolver, "enabled_accessibility_services"))
        // The shell's package list shows both Termux and the app itself.
        val list = JSONObject(tool("adb_exec", """{"command":"pm list packages"}""").text).getString("stdout")
        assertTrue(list, "package:com.termux" in list && "package:jp.dordenex.methings" in list)
    }

    @Test
    fun selfUpdateInstallsTheNewBuildThenRelaunches() {
        // A local update server; its url goes into settings so that app_self_update checks against
        // it.
        val server = UpdateServer(2, "0.2").start()
        try {
            app.settingsStore.update(app.settingsStore.settings.value.copy(updateServerUrl = server.url))
            assertTrue(JSONObject(tool("app_self_update").text).getBoolean("installed"))
            val log = File(System.getProperty("methings.phone.root"), "data/local/tmp/methings_self_update.log")
            // The install carries on after the tool returns, so poll the log for up to 20 s until
            // the relaunch line appears; a log that cannot be read yet counts as empty.
            Host.serve(app) { withTimeout(20_000) { while ("Starting: Intent" !in runCatching { log.readText() }.getOrDefault("")) delay(100) } }
            // The log opens with the install result and then the exit code.
            assertEquals("Success\nEXIT=0", log.readLines().take(2).joinToString("\n"))
            // With the new build installed, a second check reports no update.
            assertEquals(false, JSONObject(tool("app_self_update").text).getBoolean("has_update"))
        } finally {
            server.stop()
        }
    }
}
