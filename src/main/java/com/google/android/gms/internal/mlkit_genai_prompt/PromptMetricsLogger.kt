/*
 * Builds and sends usage events for on-device prompt generation: creating and closing a session,
 * running inference, and counting tokens. Each event is wrapped in an envelope and sent through
 * the "genai-prompt" logger, with an event type chosen by mapEventType from processorType's
 * ordinal and the kind of event. When a request is available, buildRequestProto and
 * buildFeatureFlags turn it into image and text sizes, sampling settings and feature flags. Every
 * inference log also publishes a session summary into companion state that all instances share.
 * Only processorType ordinals 0 and 1 are handled; any other ordinal throws
 * NoWhenBranchMatchedException.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.common.GenAiException
import com.google.mlkit.genai.prompt.FunctionResponsePart
import com.google.mlkit.genai.prompt.GenerateContentRequest
import com.google.mlkit.genai.prompt.GenerateContentResponse
import com.google.mlkit.genai.prompt.GenerationConfig
import com.google.mlkit.genai.prompt.ImagePart
import com.google.mlkit.genai.prompt.TextPart
import java.time.Duration
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Implements the zzbbl callbacks: the short overrides pass through to logInferenceRequest or
 * logCountTokensRequest, while zzh and zzk fill in an event builder the caller supplies.
 */
internal class PromptMetricsLogger(
    options: GenerationConfig,
    private val processorType: zzagm,
) : zzbbl {

    /**
     * Built once per logger and attached to every event, so all events from one instance carry the
     * same regenerative generation-mode config.
     */
    private val commonEventConfig: zzaym =
        zzayk().apply { zza(zzayl.GENERATION_MODE_REGENERATIVE) }.zzb()

    /**
     * A session id is looked up with zzc when an inference is only logged and with zzd on a
     * successful response; a null lookup becomes 0 in the published summary.
     */
    private val sessionTurnCounts: zzagr = zzagr.zza.zza()

    private val logger: zzbcv = zzbdd.zza("genai-prompt")

    /**
     * Adds the prefix length to the lengths of every TextPart, so a 2-character prefix with text
     * parts of 5 and 3 gives 10. Images and other parts count as 0.
     */
    private fun countTextLength(request: GenerateContentRequest): Int {
        val prefixLength = request.promptPrefix?.textString?.length ?: 0
        val contentLength = request.contents.sumOf { content ->
            content.parts.sumOf { part ->
                if (part is TextPart) part.textString.length else 0
            }.toInt()
        }
        return when (processorType.ordinal) {
            0, 1 -> prefixLength + contentLength
            else -> throw NoWhenBranchMatchedException()
        }
    }

    /**
     * enableFlag is passed through to the feature flags, and turnCount becomes the recorded session
     * value, with 0 standing for null.
     */
    private fun buildRequestProto(
        requestWrapper: zzagn,
        enableFlag: Boolean,
        turnCount: Int?,
    ): zzayg {
        val request = requestWrapper.zza()
        val modalities = mutableListOf<zzaxq>()

        for (content in request.contents) {
            for (part in content.parts) {
                // Each image adds its own image modality whose size is its pixel count, for
                // example 640 by 480 gives 307200.
                if (part is ImagePart) {
                    val height = part.bitmap.height
                    val width = part.bitmap.width
                    val modality = zzaxo().apply {
                        zza(zzaxp.MODALITY_TYPE_IMAGE)
                        zzb((height * width).toLong())
                    }.zzd()
                    modalities.add(modality)
                }
            }
        }

        // The text modality is added last and is always present, with size 0 when the request has
        // no text.
        val textModality = zzaxo().apply {
            zza(zzaxp.MODALITY_TYPE_TEXT)
            zzb(countTextLength(request).toLong())
        }

        // Records the total text length and the prefix part of it separately, for example 10 and 2
        // for the request traced above.
        val textTokens = zzazk().apply {
            zza(countTextLength(request))
            zzb(request.promptPrefix?.textString?.length ?: 0)
        }.zzc()
        textModality.zzc(textTokens)
        modalities.add(textModality.zzd())

        return when (processorType.ordinal) {
            0, 1 ->
                zzayf().apply {
                    zza(request.temperature)
                    zzb(request.seed)
                    zzc(request.topK)
                    zzd(request.candidateCount)
                    zze(request.maxOutputTokens)
                    zzf(zzop.zzq(modalities))
                    zzg(buildFeatureFlags(requestWrapper, enableFlag))
                    zzh(turnCount ?: 0)
                }.zzi()
            else -> throw NoWhenBranchMatchedException()
        }
    }

    override fun zza() {
        logger.zza(
            zzbcw.zze(
                zzauk().apply {
                    zzd(
                        zzayb().apply { zza(commonEventConfig) }.zzb()
                    )
                }
            ),
            mapEventType(processorType, zzace.CREATE)
        )
    }

    override fun zzb(eventCode: Int, @GenAiException.ErrorCode statusCode: Int) =
        logInferenceRequest(null, eventCode, statusCode, 0, 0)

    override fun zzc() {
        logger.zza(
            zzbcw.zze(
                zzauk().apply {
                    zze(
                        zzaxx().apply { zza(commonEventConfig) }.zzb()
                    )
                }
            ),
            mapEventType(processorType, zzace.CLOSE)
        )
    }

    /**
     * Sets count1 and count2 only when they are nonzero, so 0 leaves those fields unset. The
     * request details are added only when a wrapper is given. The summary is published with status
     * UNSPECIFIED, no function calls and false as its last flag.
     */
    fun logInferenceRequest(
        requestWrapper: zzagn?,
        eventCode: Int,
        statusCode: Int,
        count1: Int,
        count2: Int,
    ) {
        val eventBuilder = zzayq().apply {
            zza(eventCode)
            zzb(zzbbi.zza(statusCode))
        }
        if (count1 != 0) eventBuilder.zzh(count1)
        if (count2 != 0) eventBuilder.zzi(count2)

        val inferenceBuilder = zzayd().apply {
            zza(commonEventConfig)
            zzc(eventBuilder.zzj())
        }

        val sessionId = requestWrapper?.zza()?.sessionId
        val turnCount = sessionId?.let { sessionTurnCounts.zzc(it) }

        if (requestWrapper != null) {
            inferenceBuilder.zzb(buildRequestProto(requestWrapper, false, turnCount))
        }

        logger.zza(
            zzbcw.zze(zzauk().apply { zzc(inferenceBuilder.zze()) }),
            mapEventType(processorType, zzace.INFERENCE)
        )

        // A missing wrapper or a null tool list both count as 0 tools.
        val toolsCount = requestWrapper?.zza()?.dynamicTools?.size ?: 0
        publishSession(
            zzacf(
                sessionId,
                turnCount ?: 0,
                toolsCount,
                0,
                zzayi.FUNCTION_CALLING_STATUS_UNSPECIFIED.zza(),
                "FUNCTION_CALLING_STATUS_UNSPECIFIED",
                false
            )
        )
    }

    /**
     * Builds the same kind of event as logInferenceRequest but attaches only feature flags and
     * publishes no session summary.
     */
    fun logCountTokensRequest(
        requestWrapper: zzagn?,
        eventCode: Int,
        statusCode: Int,
        count1: Int,
        count2: Int,
    ) {
        val eventBuilder = zzayq().apply {
            zza(eventCode)
            zzb(zzbbi.zza(statusCode))
        }
        if (count1 != 0) eventBuilder.zzh(count1)
        if (count2 != 0) eventBuilder.zzi(count2)

        val countBuilder = zzaxz().apply {
            zza(commonEventConfig)
            zzb(eventBuilder.zzj())
        }
        if (requestWrapper != null) {
            countBuilder.zzd(buildFeatureFlags(requestWrapper, false))
        }

        logger.zza(
            zzbcw.zze(zzauk().apply { zzf(countBuilder.zze()) }),
            mapEventType(processorType, zzace.COUNT_TOKENS)
        )
    }

    override fun zzg(eventCode: Int, @GenAiException.ErrorCode statusCode: Int) =
        logCountTokensRequest(null, eventCode, statusCode, 0, 0)

    /**
     * rawWrapper and rawResponse must be the request wrapper and the response, or the casts throw
     * ClassCastException. rawResult supplies the status only when it is a zzja; otherwise code 0 is
     * used.
     */
    override fun zzh(
        eventBuilder: zzayq,
        rawWrapper: Any?,
        rawResponse: Any?,
        rawResult: Any?,
    ) {
        val requestWrapper = rawWrapper as zzagn
        val response = rawResponse as GenerateContentResponse
        val request = requestWrapper.zza()
        // Any function call in any candidate makes buildRequestProto turn on the feature flag that
        // buildFeatureFlags also sets for function responses.
        val functionCallCount = response.candidates.sumOf { it.functionCalls.size }
        val textLength = response.thoughtProcess.sumOf { it.text.length }
        val sessionId = requestWrapper.zza().sessionId
        val turnCount = sessionId?.let { sessionTurnCounts.zzd(it) }

        val responseCode = (rawResult as? zzja)?.zzb()?.zzc() ?: 0
        val status = zzayi.zzb(responseCode)

        val inferenceBuilder = zzayd().apply {
            zza(commonEventConfig)
            zzb(buildRequestProto(requestWrapper, functionCallCount > 0, turnCount))
        }
        eventBuilder.zzd(countTextLength(request))
        // Records the longest candidate text, so candidates of 12 and 40 characters give 40, and
        // no candidates give 0.
        eventBuilder.zze(response.candidates.maxOfOrNull { it.text.length } ?: 0)
        inferenceBuilder.zzc(eventBuilder.zzj())
        inferenceBuilder.zzd(
            zzayh().apply {
                zza(textLength)
                zzb(functionCallCount)
                zzc(status)
            }.zzd()
        )

        logger.zza(
            zzbcw.zze(zzauk().apply { zzc(inferenceBuilder.zze()) }),
            mapEventType(processorType, zzace.INFERENCE)
        )

        // Unlike the request-only path, this summary carries the real function-call count, the
        // resolved status and true.
        publishSession(
            zzacf(
                sessionId,
                turnCount ?: 0,
                request.dynamicTools?.size ?: 0,
                functionCallCount,
                status.zza(),
                status.name,
                true
            )
        )
    }

    override fun zzi(
        rawWrapper: Any?,
        eventCode: Int,
        statusCode: Int,
        count1: Int,
        count2: Int,
    ) = logInferenceRequest(rawWrapper as zzagn?, eventCode, statusCode, count1, count2)

    override fun zzj(rawWrapper: Any?, eventCode: Int, statusCode: Int) =
        logInferenceRequest(rawWrapper as zzagn?, eventCode, statusCode, 0, 0)

    /**
     * rawWrapper must be the request wrapper. i is stored on the count-tokens record, and the input
     * text length is filled in from countTextLength.
     */
    override fun zzk(
        eventBuilder: zzayq,
        rawWrapper: Any?,
        i: Int,
        duration: Duration?,
    ) {
        val requestWrapper = rawWrapper as zzagn
        // A null duration leaves the latency field unset; otherwise it is stored in whole
        // milliseconds.
        if (duration != null) eventBuilder.zzf(duration.toMillis())

        val countBuilder = zzaxz().apply {
            zza(commonEventConfig)
            zzc(i)
        }
        eventBuilder.zzd(countTextLength(requestWrapper.zza()))
        countBuilder.zzb(eventBuilder.zzj())
        countBuilder.zzd(buildFeatureFlags(requestWrapper, false))

        logger.zza(
            zzbcw.zze(zzauk().apply { zzf(countBuilder.zze()) }),
            mapEventType(processorType, zzace.COUNT_TOKENS)
        )
    }

    override fun zzl(
        rawWrapper: Any?,
        eventCode: Int,
        statusCode: Int,
        count1: Int,
        count2: Int,
    ) = logCountTokensRequest(rawWrapper as zzagn?, eventCode, statusCode, count1, count2)

    override fun zzm(rawWrapper: Any?, eventCode: Int, statusCode: Int) =
        logCountTokensRequest(rawWrapper as zzagn?, eventCode, statusCode, 0, 0)

    /**
     * Shared by every logger instance, so the summary of whichever instance logged most recently
     * is the one stored and delivered.
     */
    companion object {
        // Copy-on-write iteration lets listeners be added or removed while publishSession is
        // looping over them, without ConcurrentModificationException.
        val listeners = CopyOnWriteArraySet<(zzacf) -> Unit>()

        @Volatile
        var lastSession: zzacf? = null

        // Remembers the latest session summary and hands it to the registered listeners.
        private fun publishSession(session: zzacf) {
            lastSession = session
            // Listeners run synchronously on the logging thread, so an exception thrown by one of
            // them reaches the logging method that called publishSession.
            for (listener in listeners) listener(session)
        }

        // Ordinal 0 selects the plain prompt event types and ordinal 1 the cache variants.
        // COUNT_TOKENS maps to the same type for both.
        private fun mapEventType(processorType: zzagm, eventType: zzace): zzauj =
            when (processorType.ordinal) {
                0 -> when (eventType) {
                    zzace.CREATE -> zzauj.SAPI_PROMPT_CREATE
                    zzace.INFERENCE -> zzauj.SAPI_PROMPT_INFERENCE
                    zzace.COUNT_TOKENS -> zzauj.SAPI_PROMPT_COUNT_TOKENS
                    zzace.CLOSE -> zzauj.SAPI_PROMPT_CLOSE
                }
                1 -> when (eventType) {
                    zzace.CREATE -> zzauj.SAPI_PROMPT_INFERENCE_WITH_CACHE_CREATE
                    zzace.INFERENCE -> zzauj.SAPI_PROMPT_INFERENCE_WITH_CACHE_INFERENCE
                    zzace.COUNT_TOKENS -> zzauj.SAPI_PROMPT_COUNT_TOKENS
                    zzace.CLOSE -> zzauj.SAPI_PROMPT_INFERENCE_WITH_CACHE_CLOSE
                }
                else -> throw NoWhenBranchMatchedException()
            }

        private fun buildFeatureFlags(requestWrapper: zzagn, enableFlag: Boolean): zzaxw {
            val request = requestWrapper.zza()
            val toolsCount = request.dynamicTools?.size ?: 0
            // The flag is set either by the caller or by any FunctionResponsePart in any content.
            val hasFunctionResponse =
                request.contents.any { content -> content.parts.any { it is FunctionResponsePart } }
            val finalEnableFlag = enableFlag || hasFunctionResponse

            return zzaxv().apply {
                zza(request.enableThinking)
                zzb(requestWrapper.zzd())
                zzc(finalEnableFlag)
                // Records only whether a prefix or system instruction exists, not its content. The
                // tool count is set only when it is positive.
                zzd(request.promptPrefix != null)
                zze(request.systemInstruction != null)
                if (toolsCount > 0) zzf(toolsCount)
            }.zzg()
        }
    }
}
