/*
 * Immutable record describing one sensor by key, name, vendor and integer type.
 */
package jp.dordenex.methings.device

data class SensorSummary(
    val key: String,
    val name: String,
    val vendor: String,
    val type: Int,
)
