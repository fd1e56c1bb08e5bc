/*
 * Checks notifications_list against the app's own foreground-service notification. list() turns
 * the host with Host.turn and then runs the tool; first() flattens the first notification's
 * package, title, text and active flag into one string. The listener is enabled through
 * Settings.Secure only for the test body and disabled again in finally, after which the tool
 * reports that access is not enabled.
 */
package jp.dordenex.methings.notification

import android.provider.Settings
import jp.dordenex.methings.MethingsApp
import jp.dordenex.methings.agent.ToolCall
import jp.dordenex.methings.service.AgentForegroundService
import jp.dordenex.methings.start.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** notifications_list once Settings.Secure enables the listener: the foreground service's notification, showing then gone. */
@RunWith(RobolectricTestRunner::class)
class NotificationsListTest {
    private val app = RuntimeEnvironment.getApplication() as MethingsApp

    private fun list(): String {
        Host.turn(app)
        return Host.serve(app) { app.toolRegistry.execute(ToolCall("c1", "notifications_list", JSONObject())) }.text
    }

    private fun first() = JSONObject(list()).getJSONArray("notifications").getJSONObject(0)
        .let { n -> listOf("package", "title", "text", "active").joinToString(" ") { n[it].toString() } }

    @Test
    fun listsTheForegroundServiceNotificationWhileItRuns() {
        // Enables the app's notification listener component so that the tool can read
        // notifications.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            "jp.dordenex.methings/jp.dordenex.methings.notification.AgentNotificationListener")
        try {
            val service = Robolectric.buildService(AgentForegroundService::class.java)
            // Its server may find 33390 held by another run; the notification is up before it binds.
            runCatching { service.create() }
            try {
                assertEquals("jp.dordenex.methings me.things v2 active Agent runtime & USB-Serial ready true", first())
            } finally {
                service.destroy()
            }
            // After the service is destroyed, its notification is still listed but with active
            // false.
            assertEquals("jp.dordenex.methings me.things v2 active Agent runtime & USB-Serial ready false", first())
        } finally {
            // Disable the listener and turn the host before the final check.
            Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "")
            Host.turn(app)
        }
        assertTrue(list().contains("Notification access is not enabled"))
    }
}
