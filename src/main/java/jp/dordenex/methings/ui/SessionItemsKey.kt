/*
 * Turns a per-item key function into an index-based one over a fixed list.
 */
package jp.dordenex.methings.ui

/**
 * Maps a list index to the key of the item at that index.
 */
class SessionItemsKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
