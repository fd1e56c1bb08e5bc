/*
 * Runs as an Android foreground service that keeps an ongoing, low-importance notification up and,
 * when the application is a MethingsApp, owns a DebugBridgeServer for its lifetime. onCreate
 * creates the channel, posts the notification and then starts the bridge. onDestroy stops the
 * bridge. Callers use the companion's start and stop helpers to launch or end it.
 */
package jp.dordenex.methings.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import jp.dordenex.methings.MethingsApp
import jp.dordenex.methings.ui.MainActivity

class AgentForegroundService : Service() {
    /**
     * Null when the application is not a MethingsApp, or after onDestroy, so stop only runs on a
     * bridge that was started.
     */
    private var debugBridge: DebugBridgeServer? = null
    
    override fun onCreate() {
        super.onCreate()
        ensureChannel()
        
        val notification = buildNotification()
        // This must run soon after startForegroundService, because the system expects
        // startForeground within its timeout. The channel is created first so the notification has
        // a channel to post to.
        startForeground(NOTIFICATION_ID, notification)
        
        // Start the debug bridge
        val app = application as? MethingsApp
        if (app != null) {
            val server = DebugBridgeServer(app)
            server.start()
            debugBridge = server
        }
    }

    override fun onDestroy() {
        debugBridge?.stop()
        debugBridge = null
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after it is killed. The intent is
        // ignored, so all setup lives in onCreate.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun ensureChannel() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "me.things Agent",
            NotificationManager.IMPORTANCE_LOW
        )
        channel.description = "Keeps the on-device AI agent and USB-Serial session active across apps."
        // Creating a channel with an existing ID does not add a duplicate, so repeating this on
        // every onCreate is harmless.
        nm.createNotificationChannel(channel)
    }

    private fun buildNotification(): Notification {
        val openIntent = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("me.things v2 active")
            .setContentText("Agent runtime & USB-Serial ready")
            .setSmallIcon(android.R.drawable.ic_menu_compass)
            .setContentIntent(openIntent)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "methings_agent_channel"
        private const val NOTIFICATION_ID = 1001

        fun start(context: Context) {
            val intent = Intent(context, AgentForegroundService::class.java)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            val intent = Intent(context, AgentForegroundService::class.java)
            context.stopService(intent)
        }
    }
}
