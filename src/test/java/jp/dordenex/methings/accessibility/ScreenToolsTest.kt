/*
 * MainActivity is launched, and the accessibility service is enabled through Settings.Secure.
 * Host.turn then brings up the service, and the tools run through the app's tool registry. A
 * wrapped Window.Callback records each touch the activity receives, so every gesture is checked by
 * its first and last event. The capture's size and a background pixel are checked, and back must
 * finish the activity. After the setting is cleared and the host turns again, screen_tree must
 * report that the service is not enabled.
 */
package jp.dordenex.methings.accessibility

import android.content.Intent
import android.graphics.BitmapFactory
import android.provider.Settings
import android.util.Base64
import android.view.MotionEvent
import android.view.Window
import jp.dordenex.methings.MethingsApp
import jp.dordenex.methings.agent.ToolCall
import jp.dordenex.methings.start.Host
import jp.dordenex.methings.start.HostAccessibilityShadow
import jp.dordenex.methings.start.HostBitmapShadow
import jp.dordenex.methings.ui.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The screen_* and ui_* tools on MainActivity's window, once Settings.Secure enables the service. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [HostAccessibilityShadow::class, HostBitmapShadow::class])
class ScreenToolsTest {
    private val app = RuntimeEnvironment.getApplication() as MethingsApp

    /**
     * Every call uses the id "c1" and the arguments as JSON, and runs through Host.serve with the
     * app.
     */
    private fun call(name: String, args: String = "{}") = Host.serve(app) { app.toolRegistry.execute(ToolCall("c1", name, JSONObject(args))) }

    @Test
    fun readsTouchesCapturesAndGoesBackOnMainActivity() {
        val activity = Host.launch(app, Intent(app, MainActivity::class.java))!!
        shadowOf(app).clearStartedServices() // the app's server on 33390 is not this test's
        val touches = mutableListOf<MotionEvent>()
        val activityCallback = activity.window.callback
        activity.window.callback = object : Window.Callback by activityCallback {
            // The event is copied with MotionEvent.obtain, since the one dispatched can be
            // recycled once dispatch returns.
            override fun dispatchTouchEvent(e: MotionEvent) = activityCallback.dispatchTouchEvent(e).also { touches += MotionEvent.obtain(e) }
        }
        // Each stroke prints as action@x,y+elapsed, where action 0 is down, 1 is up, and elapsed
        // is eventTime minus downTime in ms. The list is then cleared for the next gesture.
        fun stroke() = listOf(touches.first(), touches.last()).joinToString { "${it.actionMasked}@${it.x.toInt()},${it.y.toInt()}+${it.eventTime - it.downTime}" }
            .also { touches.clear() }

        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "jp.dordenex.methings/.accessibility.AgentAccessibilityService")
        // The setting is cleared and the host turned again even when an assertion fails.
        try {
            // This turn runs before the first tool call so the enabled service is in place.
            Host.turn(app)
            // The page is in the WebView, which draws nothing here: the action bar's title is what shows.
            assertEquals("active_package: jp.dordenex.methings\nelements (1):\n[0] TextView \"me.things\" bounds=[16,14,105,42]\n",
                call("screen_tree").text)
            call("ui_tap", """{"index":0,"long_press":true}""")
            // The long press lands at 61,28, in the title's bounds [16,14,105,42], and lifts 600
            // ms later.
            assertEquals("0@61,28+0, 1@61,28+600", stroke())
            call("ui_swipe", """{"x1":10,"y1":400,"x2":300,"y2":100,"duration_ms":200}""")
            assertEquals("0@10,400+0, 1@300,100+200", stroke())
            call("ui_scroll", """{"direction":"down"}""")
            // Scrolling down is a drag upward, from y 376 to y 94, over 300 ms.
            assertEquals("0@160,376+0, 1@160,94+300", stroke())
            // The screen has no editable field, so ui_type returns an error.
            assertEquals("""{"error":"ui_type could not be performed on this screen"}""", call("ui_type", """{"text":"hi"}""").text)

            // The tool returns base64 JPEG data, which is decoded back into a bitmap so that its
            // size and pixels can be checked.
            val shot = Base64.decode(call("screen_capture").imageBase64Jpeg, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            assertEquals(listOf(320, 470), listOf(shot.width, shot.height))
            // Each colour channel must be below 0x20; the hex pixel value is the failure message.
            assertTrue(Integer.toHexString(shot.getPixel(160, 300)), (shot.getPixel(160, 300) and 0xFFFFFF) < 0x202020) // the page's dark background

            assertEquals("""{"ok":true}""", call("ui_global_action", """{"action":"back"}""").text)
            // Back takes effect only after another turn of the host.
            Host.turn(app)
            assertTrue(activity.isFinishing)
        } finally {
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "")
            Host.turn(app)
        }
        assertTrue(call("screen_tree").text.contains("Accessibility service is not enabled"))
    }
}
