package jp.dordenex.methings.accessibility

import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AgentAccessibilityServiceTest {
    private fun node(cls: String, bounds: Rect = Rect(), set: AccessibilityNodeInfo.() -> Unit = {}) =
        AccessibilityNodeInfo.obtain().apply { className = cls; setBoundsInScreen(bounds); isVisibleToUser = true; set() }

    @Test
    fun readsTheScreenTreeThenTapsTypesAndGoesBack() = runBlocking {
        val service = Robolectric.setupService(AgentAccessibilityService::class.java)
        val root = node("android.widget.FrameLayout") { packageName = "com.example" }
        val field = node("android.widget.EditText", Rect(0, 0, 400, 80)) { isEditable = true }
        shadowOf(root).addChild(field)
        shadowOf(root).addChild(node("android.widget.Button", Rect(100, 200, 300, 260)) {
            text = "OK"; isClickable = true; viewIdResourceName = "com.example:id/ok"
        })
        root.setSealed(true) // as the system hands nodes over
        shadowOf(service).setRootInActiveWindow(root)

        assertEquals(
            "active_package: com.example\nelements (2):\n[0] EditText  bounds=[0,0,400,80] (editable)\n" +
                "[1] Button \"OK\" id=ok bounds=[100,200,300,260] (clickable)\n",
            service.snapshot().toCompactText(),
        )

        val tap = async { service.tapElement(1, longPress = true) }
        yield()
        val dispatch = shadowOf(service).gesturesDispatched.single()
        assertEquals(600L, dispatch.description().getStroke(0).duration)
        dispatch.callback().onCompleted(dispatch.description())
        assertTrue(tap.await())
        assertFalse(service.tapElement(2))

        assertTrue(service.typeText("hello"))
        val typed = shadowOf(field).performedActionsWithArgs.single()
        assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, typed.first)
        assertEquals("hello", typed.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE))
        assertTrue(service.globalAction("back"))
        assertFalse(service.globalAction("jump"))
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).globalActionsPerformed)
    }
}
