/*
 * The host: what Android and the phone's user do around the app, with Robolectric's API. The
 * start turns it in its loop, and tests turn it while a tool call waits on the phone. Each part
 * (permission dialogs, cameras, sensors and location, accessibility, notifications, the phone's
 * shell) is installed once and then takes a turn of the main loop.
 */
package jp.dordenex.methings.start

import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.TermuxStandIn

interface HostPart {
    fun install(app: Application) {}
    fun turn(app: Application) {}
}

object Host {
    val parts: List<HostPart> = listOf(HostPermissions, HostCameras, HostSensors, HostAccessibility, HostNotifications, HostShell)

    /** The app's activities that Android is showing, the front one last. */
    val activities = mutableListOf<ActivityController<out Activity>>()

    /** The app's services that run, one per class, each with its last start id (counted from 1, as on a phone). */
    val services = mutableMapOf<Service, Int>()

    /** Whether the app's own started services run; a test whose run may not hold the server's port 33390 turns it off. */
    @Volatile var runsAppServices = true

    private val ActivityController<out Activity>.runs get() = !get().isFinishing && !get().isDestroyed

    val front: Activity? get() = activities.lastOrNull { it.runs }?.get()

    /** The app's running activity of this component, if any. */
    fun running(component: ComponentName) = activities.lastOrNull { it.runs && it.get().componentName == component }

    fun install(app: Application) = parts.forEach { it.install(app) }

    /** One turn: started services and activities run, each part acts, the main looper runs for 10 ms. */
    fun turn(app: Application) {
        // The system's part: the services the app starts run (those for com.termux in the
        // stand-in Termux), and the app's own activities are launched in front.
        shadowOf(app).nextStartedService?.let {
            if (it.component?.packageName == "com.termux") TermuxStandIn.handle(app, it) else startService(app, it)
        }
        shadowOf(app).nextStartedActivity?.let { launch(app, it) }
        parts.forEach { it.turn(app) }
        activities.removeAll { it.get().isDestroyed }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }

    /**
     * Launches one of the app's activities in front, or, for a new task's start of one that runs, brings
     * that one to the front as a phone does; others (settings screens, the installer, other apps) are only told. */
    fun launch(app: Application, intent: Intent): Activity? {
        val component = intent.component ?: intent.resolveActivity(app.packageManager)
        if (component == null || component.packageName != app.packageName) {
            // The permission dialog's own intent: HostPermissions answers the request.
            if (intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS) println("Android opens: $intent")
            return null
        }
        val running = running(component)
        if (running != null && intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0) {
            activities.remove(running)
            activities.add(running)
            return running.get()
        }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(component.className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().also { activities += it }.get()
    }

    private fun startService(app: Application, intent: Intent) {
        val name = intent.component?.className ?: return
        if (!runsAppServices || intent.component?.packageName != app.packageName) return
        // As on a phone, a service that runs is not created again: it gets the next start.
        @Suppress("UNCHECKED_CAST")
        val service = services.keys.firstOrNull { it.javaClass.name == name }
            ?: Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().get()
        services[service] = (services[service] ?: 0) + 1
        service.onStartCommand(intent, 0, services.getValue(service))
    }

    /** Runs block off the main thread, as the app's server does, turning the host until it ends. */
    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    fun <T> serve(app: Application, block: suspend CoroutineScope.() -> T): T {
        val job = GlobalScope.async(Dispatchers.IO, block = block)
        while (!job.isCompleted) {
            turn(app)
            Thread.sleep(10)
        }
        return runBlocking { job.await() }
    }
}
