/*
 * Key–value memory entry whose updatedAtMs defaults to the construction time in epoch
 * milliseconds.
 */
package jp.dordenex.methings.agent

data class MemoryItem(
    val key: String,
    val value: String,
    val updatedAtMs: Long = System.currentTimeMillis(),
)
