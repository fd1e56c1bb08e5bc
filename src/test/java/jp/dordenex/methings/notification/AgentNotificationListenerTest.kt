package jp.dordenex.methings.notification

import android.app.Application
import android.app.Notification
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AgentNotificationListenerTest {
    @Test
    fun listsShowingNotificationsThenRecentOnesThatWent() {
        val listener = Robolectric.setupService(AgentNotificationListener::class.java)
        fun note(title: String) = Notification.Builder(RuntimeEnvironment.getApplication(), "c")
            .setContentTitle(title).setContentText("$title body").build()
        val mailKey = shadowOf(listener).addActiveNotification("com.mail", 2, note("Mail"))
        listener.onNotificationPosted(listener.activeNotifications.single())
        listener.cancelNotification(mailKey)
        shadowOf(listener).addActiveNotification("com.chat", 1, note("Hi"))

        val list = listener.listNotifications()
        assertEquals(2, list.length())
        assertEquals("com.chat Hi Hi body true", list.getJSONObject(0).let { "${it["package"]} ${it["title"]} ${it["text"]} ${it["active"]}" })
        assertEquals("com.mail Mail Mail body false", list.getJSONObject(1).let { "${it["package"]} ${it["title"]} ${it["text"]} ${it["active"]}" })
    }
}
