/*
 * Stands in for the system's side of AccessibilityService (Robolectric's shadow records calls and
 * answers with nothing): the active window's root, dispatched gestures, global actions and
 * screenshots come from the host (HostAccessibility).
 */
package jp.dordenex.methings.start

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.os.Handler
import android.view.accessibility.AccessibilityNodeInfo
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAccessibilityService

@Implements(AccessibilityService::class)
class HostAccessibilityShadow : ShadowAccessibilityService() {
    @RealObject private lateinit var service: AccessibilityService

    @Implementation
    override fun getRootInActiveWindow(): AccessibilityNodeInfo? = HostAccessibility.root()

    @Implementation
    override fun dispatchGesture(gesture: GestureDescription, callback: AccessibilityService.GestureResultCallback?, handler: Handler?): Boolean {
        HostAccessibility.dispatch(gesture, callback, handler)
        return true
    }

    @Implementation
    override fun performGlobalAction(action: Int): Boolean = HostAccessibility.globalAction(action)

    @Implementation
    override fun takeScreenshot(displayId: Int, executor: Executor, callback: AccessibilityService.TakeScreenshotCallback) {
        HostAccessibility.screenshot(service, executor, callback)
    }
}
