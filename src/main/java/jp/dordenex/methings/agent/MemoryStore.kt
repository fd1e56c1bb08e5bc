/*
 * Keeps key–value facts in a StateFlow-backed list that is loaded once from a JSON file and
 * rewritten in full after every change. Every mutation runs under one lock: it builds a new list,
 * publishes it to the flow, then persists that same list, so observers and the file see the same
 * order of changes. The list is kept newest-first, so the prompt formatter's first entries are the
 * most recently saved facts.
 */
package jp.dordenex.methings.agent

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistent long-term memory store for the AI agent.
 * Data is stored in [context.filesDir/memory.json].
 * Thread-safe via synchronized blocks.
 */
class MemoryStore(context: Context) {

    private val file = File(context.filesDir, "memory.json")
    private val lock = Any()
    /**
     * Declared after file, because load() reads file while this property is being initialised.
     */
    private val _items = MutableStateFlow<List<MemoryItem>>(load())

    val items: StateFlow<List<MemoryItem>> = _items.asStateFlow()

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    /** Save or overwrite a fact by key. Returns the saved item. */
    fun save(key: String, value: String): MemoryItem {
        // Keys are trimmed here and in delete, so " name" and "name" refer to the same entry.
        val trimmedKey = key.trim()
        require(trimmedKey.isNotEmpty()) { "Memory key must not be empty" }
        val item = MemoryItem(key = trimmedKey, value = value.trim(), updatedAtMs = System.currentTimeMillis())
        synchronized(lock) {
            // Dropping any entry with the same key before appending keeps keys unique; sorting
            // newest-first puts the new item at the front.
            val updated = (_items.value.filter { it.key != trimmedKey } + item)
                .sortedByDescending { it.updatedAtMs }
            _items.value = updated
            // Writing inside the lock keeps concurrent saves from reaching the file in a different
            // order than they reached the flow.
            persistLocked(updated)
        }
        return item
    }

    /** Delete a fact by key. Returns true if it existed. */
    fun delete(key: String): Boolean {
        val trimmedKey = key.trim()
        synchronized(lock) {
            val current = _items.value
            val updated = current.filter { it.key != trimmedKey }
            // An unchanged size means no entry matched; returning here skips both the flow update
            // and the file write.
            if (updated.size == current.size) return false
            _items.value = updated
            persistLocked(updated)
        }
        return true
    }

    /** Delete all stored facts. */
    fun clearAll() {
        synchronized(lock) {
            _items.value = emptyList()
            persistLocked(emptyList())
        }
    }

    /**
     * Format up to 50 facts for injection into the system prompt.
     * Returns an empty string when memory is empty.
     */
    fun formatForSystemPrompt(): String {
        val current = _items.value
        if (current.isEmpty()) return ""
        return buildString {
            append("\n\n[Persistent Long-Term Memory]\n")
            append("The following facts were saved across sessions:\n")
            // Because the list is newest-first, only the 50 most recently updated facts are
            // included.
            for (item in current.take(50)) {
                append("- ${item.key}: ${item.value}\n")
            }
        }
    }

    // -------------------------------------------------------------------------
    // Persistence helpers
    // -------------------------------------------------------------------------

    private fun load(): List<MemoryItem> {
        if (!file.exists()) return emptyList()
        // Any read or parse failure, including a malformed entry, discards the whole file's
        // contents and starts from an empty list.
        return runCatching {
            val arr = JSONArray(file.readText())
            (0 until arr.length()).map { i ->
                val obj = arr.getJSONObject(i)
                MemoryItem(
                    key = obj.getString("key"),
                    value = obj.getString("value"),
                    updatedAtMs = obj.optLong("updatedAtMs", 0L)
                )
            }.sortedByDescending { it.updatedAtMs }
        }.getOrDefault(emptyList())
    }

    private fun persistLocked(items: List<MemoryItem>) {
        val arr = JSONArray()
        for (item in items) {
            arr.put(
                JSONObject()
                    .put("key", item.key)
                    .put("value", item.value)
                    .put("updatedAtMs", item.updatedAtMs)
            )
        }
        // The whole file is replaced with the full list, indented by 2 spaces.
        file.writeText(arr.toString(2))
    }
}
