/*
 * Turns a per-item content-type function into an index-based one; an index past the list's end
 * throws.
 */
package jp.dordenex.methings.ui

/**
 * Maps a list index to the content type of the item at that index.
 */
class SessionItemsContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
