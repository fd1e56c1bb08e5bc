/*
 * A node tree is built by hand, a visible root holding one editable child, and is set as the
 * service's active window through its shadow. The test then checks that typeText reports success
 * and that the only action on the field is ACTION_SET_TEXT, carrying the text in its argument
 * bundle.
 */
package jp.dordenex.methings.accessibility

import android.app.Application
import android.view.accessibility.AccessibilityNodeInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** ui_type on a screen with an editable field, which MainActivity's native views do not have (ScreenToolsTest). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AgentAccessibilityServiceTest {
    @Test
    fun typesIntoTheFirstEditableField() {
        val service = Robolectric.setupService(AgentAccessibilityService::class.java)
        val root = AccessibilityNodeInfo.obtain().apply { isVisibleToUser = true }
        val field = AccessibilityNodeInfo.obtain().apply { isVisibleToUser = true; isEditable = true }
        shadowOf(root).addChild(field)
        root.setSealed(true) // as the system hands nodes over
        shadowOf(service).setRootInActiveWindow(root)

        // True means an editable node was found and the action was sent to it.
        assertTrue(service.typeText("hello"))
        // single() fails if the field received no action or more than one.
        val typed = shadowOf(field).performedActionsWithArgs.single()
        assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, typed.first)
        assertEquals("hello", typed.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE))
    }
}
