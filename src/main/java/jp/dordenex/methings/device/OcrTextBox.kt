/*
 * Immutable value pairing a text string with four numbers and a zone string.
 */
package jp.dordenex.methings.device

data class OcrTextBox(
    val text: String,
    val cx: Double,
    val cy: Double,
    val w: Double,
    val h: Double,
    val zone: String,
)
