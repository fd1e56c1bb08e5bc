/*
 * Accessibility, as Android does it: while Settings.Secure's enabled_accessibility_services names one
 * of the app's services (the user writes it in Settings, or the one-tap ADB setup does), the service
 * is bound and connected, and unbound once the setting drops it. The bound service sees the front
 * activity's window: its root as the app process's own accessibility nodes, gestures as touch
 * events along their strokes, the back action as a back key, and a screenshot as the window drawn to
 * a bitmap. HostAccessibilityShadow and HostBitmapShadow route AccessibilityService's calls here.
 */
package jp.dordenex.methings.start

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorSpace
import android.hardware.HardwareBuffer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.accessibility.AccessibilityNodeInfo
import java.util.WeakHashMap
import java.util.concurrent.Executor
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowUiAutomation
import org.robolectric.util.ReflectionHelpers

object HostAccessibility : HostPart {
    private val services = SecureBoundServices(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, AccessibilityService.SERVICE_INTERFACE,
        connected = { ReflectionHelpers.callInstanceMethod<Unit>(it, "onServiceConnected") }, disconnected = {})
    private val main = Handler(Looper.getMainLooper())
    private val shots = WeakHashMap<HardwareBuffer, Bitmap>()

    override fun turn(app: Application) = services.turn(app)

    /** The front activity's window root, as the app process answers accessibility queries on it. */
    fun root(): AccessibilityNodeInfo? {
        val decor = Host.front?.window?.decorView ?: return null
        return AccessibilityNodeInfo(decor).takeIf { it.setQueryFromAppProcessEnabled(decor, true); it.refresh() }
    }

    /** Injects the gesture's touch events at their times (Android samples strokes every 16 ms), then completes. */
    fun dispatch(gesture: GestureDescription, callback: AccessibilityService.GestureResultCallback?, handler: Handler?) {
        // One pointer: the app's gestures have one stroke.
        val steps = GestureDescription.MotionEventGenerator.getGestureStepsFromGestureDescription(gesture, 16)
        val down = SystemClock.uptimeMillis()
        for (step in steps) {
            val p = step.touchPoints[0]
            val action = if (p.mIsStartOfPath) MotionEvent.ACTION_DOWN else if (p.mIsEndOfPath) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            val at = down + step.timeSinceGestureStart
            main.postAtTime({
                val event = MotionEvent.obtain(down, at, action, p.mX, p.mY, 0).apply { source = InputDevice.SOURCE_TOUCHSCREEN }
                ShadowUiAutomation.injectInputEvent(event)
            }, at)
        }
        main.postAtTime({ callback?.let { (handler ?: main).post { it.onCompleted(gesture) } } }, down + steps.last().timeSinceGestureStart)
    }

    /** Back goes back, as the back key does; home, recents and the system's panels are not on this host. */
    fun globalAction(action: Int): Boolean {
        if (action != AccessibilityService.GLOBAL_ACTION_BACK) return false
        main.post {
            ShadowUiAutomation.injectInputEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            ShadowUiAutomation.injectInputEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }
        return true
    }

    /** The display with the front window drawn on it, handed over as the system's hardware buffer. */
    fun screenshot(context: Context, executor: Executor, callback: AccessibilityService.TakeScreenshotCallback) = main.post {
        val dm = context.resources.displayMetrics
        val screen = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888)
        Host.front?.window?.decorView?.draw(Canvas(screen))
        val buffer = HardwareBuffer.create(screen.width, screen.height, HardwareBuffer.RGBA_8888, 1, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE)
        synchronized(shots) { shots[buffer] = screen }
        val result = AccessibilityService.ScreenshotResult(buffer, ColorSpace.get(ColorSpace.Named.SRGB), SystemClock.elapsedRealtimeNanos())
        executor.execute { callback.onSuccess(result) }
    }

    /** The bitmap a screenshot's buffer holds, or null for any other buffer. */
    fun shot(buffer: HardwareBuffer): Bitmap? = synchronized(shots) { shots[buffer] }
}

/**
 * The app's services that Android keeps bound while a Settings.Secure list names them, as
 * colon-separated "package/.Class" or "package/full.Class" entries; names that resolve to no service
 * are passed over, as Android does.
 */
internal class SecureBoundServices(
    private val setting: String,
    private val action: String,
    private val connected: (Service) -> Unit,
    private val disconnected: (Service) -> Unit,
) {
    private val bound = mutableMapOf<ComponentName, ServiceController<out Service>>()

    val services: List<Service> get() = bound.values.map { it.get() }

    fun turn(app: Application) {
        val named = Settings.Secure.getString(app.contentResolver, setting).orEmpty().split(':')
            .mapNotNull { ComponentName.unflattenFromString(it.trim()) }
            .filter { it.packageName == app.packageName && runCatching { app.packageManager.getServiceInfo(it, 0) }.isSuccess }
            .toSet()
        for (name in bound.keys - named) bound.remove(name)!!.apply { disconnected(get()) }.unbind().destroy()
        for (name in named - bound.keys) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(name.className) as Class<Service>
            bound[name] = Robolectric.buildService(cls, Intent(action).setComponent(name)).create().bind().also { connected(it.get()) }
        }
    }
}
