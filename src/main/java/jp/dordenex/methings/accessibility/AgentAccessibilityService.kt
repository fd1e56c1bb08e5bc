/*
 * The accessibility service the agent's screen_* and ui_* tools act through. Once the user (or
 * Wireless ADB auto-setup) enables it, the running service is reachable as instance. It reads the
 * active window as a UiTreeSnapshot, taps, long-presses and swipes with dispatched gestures,
 * scrolls by swiping across the screen's middle, sets text on the focused or first editable field,
 * performs global navigation actions and, on Android 11 and later, takes a screenshot as a base64
 * JPEG.
 */
package jp.dordenex.methings.accessibility

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Path
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.Display
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import java.io.ByteArrayOutputStream
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class AgentAccessibilityService : AccessibilityService() {

    /** The latest screen tree handed out; ui_tap's index refers to its elements. */
    @Volatile var lastSnapshot: UiTreeSnapshot? = null
        private set

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        if (instance === this) instance = null
        return super.onUnbind(intent)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    /**
     * Visible nodes that can be acted on or carry a label, in tree order, at most maxNodes of them.
     * A window the service cannot read gives an empty snapshot with no package.
     */
    fun snapshot(maxNodes: Int = 120): UiTreeSnapshot {
        val root = rootInActiveWindow
        val elements = mutableListOf<UiElement>()
        fun walk(node: AccessibilityNodeInfo?) {
            if (node == null || elements.size >= maxNodes) return
            val labelled = !node.text.isNullOrBlank() || !node.contentDescription.isNullOrBlank()
            if (node.isVisibleToUser && (node.isClickable || node.isEditable || node.isScrollable || node.isCheckable || labelled)) {
                val bounds = Rect().also { node.getBoundsInScreen(it) }
                elements += UiElement(
                    index = elements.size,
                    className = node.className?.toString().orEmpty(),
                    text = node.text?.toString(),
                    contentDesc = node.contentDescription?.toString(),
                    viewId = node.viewIdResourceName,
                    bounds = bounds,
                    clickable = node.isClickable,
                    editable = node.isEditable,
                    scrollable = node.isScrollable,
                    checked = if (node.isCheckable) node.isChecked else null,
                )
            }
            for (i in 0 until node.childCount) walk(node.getChild(i))
        }
        walk(root)
        return UiTreeSnapshot(root?.packageName?.toString(), elements).also { lastSnapshot = it }
    }

    /** Taps the centre of an element of the last snapshot; false when it has no such index. */
    suspend fun tapElement(index: Int, longPress: Boolean = false): Boolean {
        val b = lastSnapshot?.elements?.getOrNull(index)?.bounds ?: return false
        return tap(b.exactCenterX(), b.exactCenterY(), longPress)
    }

    /** A long press holds for 600 ms. True once the gesture has completed. */
    suspend fun tap(x: Float, y: Float, longPress: Boolean = false): Boolean =
        gesture(Path().apply { moveTo(x, y) }, if (longPress) 600L else 50L)

    suspend fun swipe(x1: Float, y1: Float, x2: Float, y2: Float, durationMs: Long = 300L): Boolean =
        gesture(Path().apply { moveTo(x1, y1); lineTo(x2, y2) }, durationMs)

    /** Scrolling down swipes up across the middle of the screen, and so on; down is the default. */
    suspend fun scroll(direction: String): Boolean {
        val dm = resources.displayMetrics
        val cx = dm.widthPixels / 2f
        val cy = dm.heightPixels / 2f
        val dx = dm.widthPixels * 0.3f
        val dy = dm.heightPixels * 0.3f
        return when (direction.lowercase()) {
            "up" -> swipe(cx, cy - dy, cx, cy + dy)
            "left" -> swipe(cx - dx, cy, cx + dx, cy)
            "right" -> swipe(cx + dx, cy, cx - dx, cy)
            else -> swipe(cx, cy + dy, cx, cy - dy)
        }
    }

    /** Sets text on the focused editable field, or else the first visible one. */
    fun typeText(text: String): Boolean {
        val root = rootInActiveWindow ?: return false
        val target = root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)?.takeIf { it.isEditable }
            ?: findNode(root) { it.isEditable && it.isVisibleToUser }
            ?: return false
        val args = Bundle().apply { putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text) }
        return target.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
    }

    /** One of back, home, recents, notifications, quick_settings; any other name gives false. */
    fun globalAction(action: String): Boolean = performGlobalAction(
        when (action.lowercase()) {
            "back" -> GLOBAL_ACTION_BACK
            "home" -> GLOBAL_ACTION_HOME
            "recents" -> GLOBAL_ACTION_RECENTS
            "notifications" -> GLOBAL_ACTION_NOTIFICATIONS
            "quick_settings" -> GLOBAL_ACTION_QUICK_SETTINGS
            else -> return false
        }
    )

    /** The screen as a base64 JPEG whose longer edge is at most maxEdge pixels. */
    suspend fun captureScreen(maxEdge: Int = 1080): Result<String> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return Result.failure(IllegalStateException("Screen capture needs Android 11 or newer"))
        }
        return suspendCancellableCoroutine { cont ->
            takeScreenshot(Display.DEFAULT_DISPLAY, mainExecutor, object : TakeScreenshotCallback {
                override fun onSuccess(shot: ScreenshotResult) = cont.resume(runCatching {
                    val hw = shot.hardwareBuffer.use { Bitmap.wrapHardwareBuffer(it, shot.colorSpace) }
                        ?: throw IllegalStateException("Screenshot buffer could not be read")
                    val full = hw.copy(Bitmap.Config.ARGB_8888, false)
                    val scale = minOf(1f, maxEdge.toFloat() / maxOf(full.width, full.height))
                    val out = if (scale < 1f) {
                        Bitmap.createScaledBitmap(full, (full.width * scale).toInt(), (full.height * scale).toInt(), true)
                    } else full
                    val bytes = ByteArrayOutputStream().also { out.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
                    Base64.encodeToString(bytes, Base64.NO_WRAP)
                })

                override fun onFailure(errorCode: Int) =
                    cont.resume(Result.failure(IllegalStateException("Screenshot failed (error $errorCode)")))
            })
        }
    }

    private suspend fun gesture(path: Path, durationMs: Long): Boolean = suspendCancellableCoroutine { cont ->
        val stroke = GestureDescription.StrokeDescription(path, 0L, durationMs.coerceAtLeast(1L))
        val accepted = dispatchGesture(GestureDescription.Builder().addStroke(stroke).build(), object : GestureResultCallback() {
            override fun onCompleted(gestureDescription: GestureDescription?) { if (cont.isActive) cont.resume(true) }
            override fun onCancelled(gestureDescription: GestureDescription?) { if (cont.isActive) cont.resume(false) }
        }, null)
        if (!accepted && cont.isActive) cont.resume(false)
    }

    private fun findNode(node: AccessibilityNodeInfo?, match: (AccessibilityNodeInfo) -> Boolean): AccessibilityNodeInfo? {
        if (node == null) return null
        if (match(node)) return node
        for (i in 0 until node.childCount) findNode(node.getChild(i), match)?.let { return it }
        return null
    }

    companion object {
        /** The connected service, or null while accessibility access is off. */
        @Volatile var instance: AgentAccessibilityService? = null
            private set
    }
}
