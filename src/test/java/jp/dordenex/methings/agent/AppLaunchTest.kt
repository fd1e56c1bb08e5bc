package jp.dordenex.methings.agent

import jp.dordenex.methings.MethingsApp
import jp.dordenex.methings.service.AgentForegroundService
import jp.dordenex.methings.start.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** app_launch of the app while it runs: in front its activity comes to the front; reopened after back, its service is started again, not created again. */
@RunWith(RobolectricTestRunner::class)
class AppLaunchTest {
    private val app = RuntimeEnvironment.getApplication() as MethingsApp

    private fun launch() = Host.serve(app) { app.toolRegistry.execute(ToolCall("c1", "app_launch", JSONObject("""{"package_name":"jp.dordenex.methings"}"""))) }
        .text.also { repeat(3) { Host.turn(app) } }

    @Test
    fun reopeningTheRunningAppKeepsItsService() {
        val activity = Host.launch(app, app.packageManager.getLaunchIntentForPackage(app.packageName)!!)!!
        Host.turn(app) // MainActivity's onCreate started the service, whose server binds 33390
        val service = Host.services.keys.single() as AgentForegroundService
        try {
            // In front, the running activity is brought to the front; left (back), a new one starts the service again.
            assertEquals("""{"ok":true,"package_name":"jp.dordenex.methings"}""", launch())
            assertSame(activity, Host.front)
            activity.finish()
            launch()
            assertNotSame(activity, Host.front)
            assertEquals(mapOf(service to 2), Host.services)
        } finally {
            service.onDestroy()
            Host.services.clear()
            Host.activities.onEach { it.pause().stop().destroy() }.clear()
        }
    }
}
