/*
 * Holds one captured frame: a Base64 JPEG, its saved path, two size pairs, and optional OCR boxes
 * plus motion, keyframe and revisit results.
 */
package jp.dordenex.methings.device

data class CapturedPhoto(
    val cameraId: String,
    val lens: String,
    val width: Int,
    val height: Int,
    val fullWidth: Int,
    val fullHeight: Int,
    val jpegBase64: String,
    val savedPath: String,
    val ocrTexts: List<OcrTextBox> = emptyList(),
    val motionScore: Double? = null,
    val keyframeId: String? = null,
    val revisitSimilarity: Double? = null,
    val matchedKeyframeId: String? = null,
)
