// Stand-in for ML Kit GenAI Prompt's public API (Generation, GenerativeModel, requests, parts and
// responses) over a plain stand-in of the phone's on-device model: it is downloadable until its
// download flow has run, then available, and it answers with text derived from the request.
package com.google.mlkit.genai.prompt

import android.graphics.Bitmap
import com.google.mlkit.genai.common.DownloadStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

object Generation {
    fun getClient(): GenerativeModel = OnDeviceModel
}

interface GenerativeModel {
    /** 0 unavailable, 1 downloadable, 2 downloading, 3 available. */
    suspend fun checkStatus(): Int
    fun download(): Flow<DownloadStatus>
    suspend fun generateContent(prompt: String): GenerateContentResponse =
        generateContent(generateContentRequest(TextPart(prompt)) {})
    suspend fun generateContent(request: GenerateContentRequest): GenerateContentResponse
}

class TextPart(val textString: String)
class ImagePart(val bitmap: Bitmap)

class GenerateContentRequest(val image: ImagePart?, val text: TextPart, val temperature: Float?, val maxOutputTokens: Int?) {
    class Builder {
        var temperature: Float? = null
        var maxOutputTokens: Int? = null
    }
}

fun generateContentRequest(text: TextPart, init: GenerateContentRequest.Builder.() -> Unit): GenerateContentRequest =
    GenerateContentRequest.Builder().apply(init).let { GenerateContentRequest(null, text, it.temperature, it.maxOutputTokens) }

fun generateContentRequest(image: ImagePart, text: TextPart, init: GenerateContentRequest.Builder.() -> Unit): GenerateContentRequest =
    GenerateContentRequest.Builder().apply(init).let { GenerateContentRequest(image, text, it.temperature, it.maxOutputTokens) }

class GenerateContentResponse(val text: String?)

private object OnDeviceModel : GenerativeModel {
    private const val MODEL_BYTES = 3L * 1024 * 1024
    @Volatile private var status = 1

    override suspend fun checkStatus(): Int = status

    /**
     * Unlike the real download, nothing is fetched: a fixed 3 MiB arrives in four 50 ms steps.
     */
    override fun download(): Flow<DownloadStatus> = flow {
        if (status == 3) {
            emit(DownloadStatus.DownloadCompleted)
            return@flow
        }
        status = 2
        emit(DownloadStatus.DownloadStarted(MODEL_BYTES))
        for (step in 1..4) {
            delay(50)
            emit(DownloadStatus.DownloadProgress(MODEL_BYTES * step / 4))
        }
        status = 3
        emit(DownloadStatus.DownloadCompleted)
    }

    /**
     * Unlike the real model, nothing is generated: the reply echoes the prompt's word count and
     * words plus the image size and mean colour, and maxOutputTokens keeps that many
     * space-separated words.
     */
    override suspend fun generateContent(request: GenerateContentRequest): GenerateContentResponse {
        check(status == 3) { "On-device model is not downloaded" }
        val words = request.text.textString.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val sentences = mutableListOf("Your ${words.size}-word prompt: ${words.joinToString(" ")}")
        request.image?.bitmap?.let { bmp ->
            val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
            val mean = (16 downTo 0 step 8).map { shift -> px.sumOf { (it shr shift) and 0xFF } / px.size }
            sentences += "The image is ${bmp.width}x${bmp.height} with mean colour #%02X%02X%02X".format(mean[0], mean[1], mean[2])
        }
        val reply = sentences.joinToString("\n")
        val limit = request.maxOutputTokens
        return GenerateContentResponse(if (limit == null) reply else reply.split(" ").take(limit).joinToString(" "))
    }
}
