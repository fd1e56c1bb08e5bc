/*
 * Notification access, as Android does it: while Settings.Secure's enabled_notification_listeners
 * names one of the app's listeners (the user, or the one-tap ADB setup, writes it), the listener is
 * bound and connected, and disconnected once the setting drops it. Each turn, the notifications
 * posted through NotificationManager (a foreground service's included) reach the bound listeners as
 * posted and active, and cancelled ones as removed.
 */
package jp.dordenex.methings.start

import android.app.Application
import android.app.NotificationManager
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import org.robolectric.Shadows.shadowOf

object HostNotifications : HostPart {
    private val listeners = SecureBoundServices(Settings.Secure.ENABLED_NOTIFICATION_LISTENERS, NotificationListenerService.SERVICE_INTERFACE,
        connected = { (it as NotificationListenerService).onListenerConnected() },
        disconnected = { (it as NotificationListenerService).onListenerDisconnected() })

    override fun turn(app: Application) {
        listeners.turn(app)
        if (listeners.services.isEmpty()) return
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications.associateBy { it.key }
        listeners.services.forEach { mirror(it as NotificationListenerService, posted) }
    }

    private fun mirror(listener: NotificationListenerService, posted: Map<String, StatusBarNotification>) {
        val shown = listener.activeNotifications.associateBy { it.key }
        // A notification posted again under its id replaces the one shown.
        for (sbn in shown.values.filter { posted[it.key]?.notification !== it.notification }) {
            listener.cancelNotification(sbn.key)
            if (sbn.key !in posted) listener.onNotificationRemoved(sbn, listener.currentRanking)
        }
        for (sbn in posted.values.filter { shown[it.key]?.notification !== it.notification }) {
            shadowOf(listener).addActiveNotification(sbn)
            listener.onNotificationPosted(sbn, listener.currentRanking)
        }
    }
}
