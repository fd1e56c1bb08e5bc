/*
 * Provides agent-side helpers for speaking text through Android text-to-speech, turning a captured
 * photo into a JSON result, and answering quick vision prompts. askFastVision reads the current
 * settings on every call. When asked, it composes the stored reference image next to the live
 * image. It then sends the request to the fast model through llmClient if an API key is set, and
 * otherwise to the fallback lambda. The reference image and the fallback are volatile fields, so
 * the latest value is picked up at call time.
 */
package jp.dordenex.methings.agent

import android.content.Context
import android.speech.tts.TextToSpeech

import java.io.File
import jp.dordenex.methings.device.CameraController
import jp.dordenex.methings.device.CapturedPhoto

import org.json.JSONArray
import org.json.JSONObject

class ToolRegistry(
    private val context: Context,
    private val cameraController: CameraController,
    private val settingsStore: SettingsStore,
    private val llmClient: LlmClient,
) {
    // ── Fast vision ──────────────────────────────────────────────────────────
    // Fallback used for fast vision when no LLM API key is configured.
    @Volatile private var fastVisionFallback: (suspend (prompt: String, imageB64: String?) -> String)? = null
    // Base64 reference/target image, composed next to the live image when includeRef is set
    @Volatile private var referenceImageBase64: String? = null

    /**
     * Created lazily by the first speakText call and reused after that.
     */
    private var tts: TextToSpeech? = null

    private fun isJsFile(f: File): Boolean = f.isFile && f.name.endsWith(".js")

    private fun ignoreIntCallback(value: Int) {}

    private fun speakText(text: String) {
            // Reads the field once, so the null check and the speak call act on the same instance.
            val engine = tts
            if (engine != null) {
                engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "methings_tts")
            } else {
                // The engine can't speak until its init callback runs, so the first text is spoken
                // from that callback, and only on SUCCESS; otherwise that text is dropped.
                // QUEUE_FLUSH discards anything still queued.
                tts = TextToSpeech(context) { status ->
                    if (status == TextToSpeech.SUCCESS) {
                        tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "methings_tts")
                    }
                }
            }
    }

    private fun formatPhotoResultJson(photo: CapturedPhoto): JSONObject {
        val ocrArr = JSONArray()
        for (item in photo.ocrTexts) {
            ocrArr.put(JSONObject()
                .put("text", item.text)
                .put("cx", item.cx)
                .put("cy", item.cy)
                .put("w", item.w)
                .put("h", item.h)
                .put("zone", item.zone))
        }
        // width and height describe the returned image, while full_resolution is a "WxH" string of
        // the sensor frame, such as "4000x3000".
        val pj = JSONObject()
            .put("lens", photo.lens)
            .put("camera_id", photo.cameraId)
            .put("width", photo.width)
            .put("height", photo.height)
            .put("full_resolution", "${photo.fullWidth}x${photo.fullHeight}")
            .put("ocr_count", photo.ocrTexts.size)
            .put("ocr_texts", ocrArr)
            .put("saved_path", photo.savedPath)
        // These optional keys are only added when non-null, so consumers must treat a missing key
        // as absent. Float values are widened to double.
        photo.motionScore?.let { pj.put("motion_score", it.toDouble()) }
        photo.keyframeId?.let { pj.put("keyframe_id", it) }
        photo.revisitSimilarity?.let { pj.put("revisit_similarity", it.toDouble()) }
        photo.matchedKeyframeId?.let { pj.put("matched_keyframe_id", it) }
        return pj
    }

    /**
     * Fast vision: answer a prompt with optional image, using the fast model,
     * or the fast vision fallback when no API key is set.
     * Returns the answer text, or an empty string when neither is available.
     */
    private suspend fun askFastVision(prompt: String, imgBase64: String?, includeRef: Boolean = false): String {
        val base = settingsStore.settings.value
        val refB64 = if (includeRef) referenceImageBase64 else null
        // With both images, the composite is used, falling back to the live image if composition
        // returns null. With only the reference, it is sent alone. Otherwise the live image is
        // sent, which may be null and gives a text-only prompt.
        val finalImageBase64 = if (refB64 != null && imgBase64 != null) {
            cameraController.composeSideBySideComparison(refB64, imgBase64) ?: imgBase64
        } else if (refB64 != null) {
            refB64
        } else {
            imgBase64
        }
        if (base.apiKey.isNotBlank()) {
            // copy keeps every other setting but swaps in the fast model and a terse system
            // prompt. The empty tool list on the complete call keeps the model from calling tools.
            val callbackSettings = base.copy(
                model = base.resolvedFastModel(),
                systemPrompt = "You are a fast, concise vision/decision helper called from inside an autonomous robot/device script. " +
                    "Answer directly and concisely (follow JSON format if requested). " +
                    "If the image shows [TARGET REFERENCE] on the left and [LIVE CAMERA] on the right, compare them carefully. " +
                    "Do not call tools.",
            )
            val messages = listOf(ConversationMessage.User(prompt, finalImageBase64))
            val resp = llmClient.complete(callbackSettings, messages, emptyList())
            return resp.text
        }
        // No LLM API key: use the fast vision fallback, if one is set
        val fallback = fastVisionFallback
        if (fallback != null) {
            return fallback(prompt, finalImageBase64)
        }
        // An empty string is returned both here and for an empty model reply, so callers can't
        // tell the two apart.
        return ""
    }

}
