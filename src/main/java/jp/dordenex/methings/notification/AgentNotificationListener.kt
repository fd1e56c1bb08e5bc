/*
 * The notification listener behind the notifications_list tool. Once notification access is
 * granted, the connected listener is reachable as instance. It lists the notifications still
 * showing and, after them, recent ones that have since gone, each with its package, title, text
 * and post time.
 */
package jp.dordenex.methings.notification

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import org.json.JSONArray
import org.json.JSONObject

class AgentNotificationListener : NotificationListenerService() {

    /** Newest first, one per key, at most MAX_RECENT. */
    private val recent = ArrayDeque<StatusBarNotification>()

    override fun onListenerConnected() {
        super.onListenerConnected()
        instance = this
    }

    override fun onListenerDisconnected() {
        if (instance === this) instance = null
        super.onListenerDisconnected()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        synchronized(recent) {
            recent.removeAll { it.key == sbn.key }
            recent.addFirst(sbn)
            while (recent.size > MAX_RECENT) recent.removeLast()
        }
    }

    /** Showing notifications newest first, then gone recent ones; "active" tells them apart. */
    fun listNotifications(): JSONArray {
        val active = activeNotifications.orEmpty().sortedByDescending { it.postTime }
        val keys = active.map { it.key }.toSet()
        val gone = synchronized(recent) { recent.filter { it.key !in keys } }
        val out = JSONArray()
        active.forEach { out.put(toJson(it, true)) }
        gone.forEach { out.put(toJson(it, false)) }
        return out
    }

    private fun toJson(sbn: StatusBarNotification, active: Boolean): JSONObject {
        val extras = sbn.notification.extras
        return JSONObject()
            .put("key", sbn.key)
            .put("package", sbn.packageName)
            .put("title", extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty())
            .put("text", extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty())
            .put("posted_at", sbn.postTime)
            .put("active", active)
    }

    companion object {
        private const val MAX_RECENT = 50

        /** The connected listener, or null while notification access is off. */
        @Volatile var instance: AgentNotificationListener? = null
            private set
    }
}
