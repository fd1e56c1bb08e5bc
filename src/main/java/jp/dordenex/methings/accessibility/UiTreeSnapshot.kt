/*
 * Holds one accessibility snapshot and renders it as text: a header with the package and element
 * count, then one line per element.
 */
package jp.dordenex.methings.accessibility

/**
 * Point-in-time snapshot of the accessibility tree for the active window.
 */
data class UiTreeSnapshot(
    val packageName: String?,
    val elements: List<UiElement>,
) {
    /**
     * Compact text rendering, one line per element.
     *
     * Format: `[N] ClassName "text" desc="..." id=... bounds=[x1,y1,x2,y2] (clickable,editable)`
     */
    fun toCompactText(): String = buildString {
        // A null package prints as "unknown".
        appendLine("active_package: ${packageName ?: "unknown"}")
        appendLine("elements (${elements.size}):")
        for (el in elements) {
            // "android.widget.Button" becomes "Button".
            val shortClass = el.className.substringAfterLast('.')
            val flags = buildList {
                if (el.clickable) add("clickable")
                if (el.editable) add("editable")
                if (el.scrollable) add("scrollable")
                // Only true adds the flag; false and null print nothing.
                if (el.checked == true) add("checked")
            }.joinToString(",")
            val label = buildList {
                // Newlines become spaces so each element stays on one line, and the text is cut to
                // 80 characters.
                if (!el.text.isNullOrBlank()) add("\"${el.text.replace("\n", " ").take(80)}\"")
                if (!el.contentDesc.isNullOrBlank()) add("desc=\"${el.contentDesc.replace("\n", " ").take(60)}\"")
                // "com.example:id/btn_login" prints as id=btn_login.
                if (!el.viewId.isNullOrBlank()) add("id=${el.viewId.substringAfterLast('/')}")
            }.joinToString(" ")
            val b = el.bounds
            // The parentheses appear only when at least one flag is set.
            appendLine("[${el.index}] $shortClass $label bounds=[${b.left},${b.top},${b.right},${b.bottom}]${if (flags.isNotEmpty()) " ($flags)" else ""}")
        }
    }
}
