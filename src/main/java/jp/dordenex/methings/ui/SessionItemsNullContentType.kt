/*
 * Content-type function that returns null for every item, whatever it is.
 */
package jp.dordenex.methings.ui

/**
 * Default content type for list items: none.
 */
object SessionItemsNullContentType : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
