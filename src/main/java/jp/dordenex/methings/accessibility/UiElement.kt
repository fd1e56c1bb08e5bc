package jp.dordenex.methings.accessibility

import android.graphics.Rect

/**
 * Represents a single UI element discovered in the accessibility tree.
 */
data class UiElement(
    /** Index shown for the element in the compact listing. */
    val index: Int,
    /** Android class name (e.g. "android.widget.Button" → stored as-is). */
    val className: String,
    /** Visible text label. */
    val text: String?,
    /** Content description (accessibility label). */
    val contentDesc: String?,
    /** Resource view ID (e.g. "com.example:id/btn_login"). */
    val viewId: String?,
    /** Bounding rectangle on screen. */
    val bounds: Rect,
    /** Whether the element can be clicked. */
    val clickable: Boolean,
    /** Whether the element is editable (text input). */
    val editable: Boolean,
    /** Whether the element is scrollable. */
    val scrollable: Boolean,
    /** Whether the element is checked (checkbox/radio). */
    val checked: Boolean?,
)
