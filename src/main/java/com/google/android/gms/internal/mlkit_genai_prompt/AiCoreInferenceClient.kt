/*
 * Adapts the generic asynchronous inference client to the AiCore LLM service. createService builds
 * an LlmService bound to the requested feature, runStreaming and convertResult hand conversion to
 * the request and result objects, and fetchMetadata awaits the service and then its metadata.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.common.StreamingCallback

import java.util.concurrent.ExecutorService

import kotlinx.coroutines.guava.await

class AiCoreInferenceClient(
    concurrency: Int,
    executor: ExecutorService?,
    eventLogger: EventLogger
) : AsyncInferenceClient(
    executor,
    concurrency,
    -1,
    eventLogger
), AutoCloseable {
    private suspend fun fetchMetadata(): Any {
        val service = getAiCoreService().await()
        // The cast throws if the service built for this client is not an LlmService.
        return (service as LlmService).getMetadata().await()
    }

    override fun createService(
        aiCoreClient: AiCoreClient,
        aiFeature: AiFeature
    ): AiCoreService {
        val builder = LlmServiceFactory.newBuilder(aiCoreClient)
        builder.setFeature(aiFeature)
        return LlmService.create(builder.build())
    }

    override fun runStreaming(
        requestWrapper: InferenceRequest,
        callback: StreamingCallback?
    ): StreamingPromptRequest {
        return requestWrapper.convertRequest(callback, null)
    }

    override fun convertResult(aicoreResult: AicoreResult): AicoreResponse {
        return aicoreResult.convertResponse(0)
    }
}
