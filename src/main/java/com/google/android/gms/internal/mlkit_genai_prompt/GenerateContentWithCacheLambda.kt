/*
 * Decides, before any generation runs, whether to reuse a stored session cache, write a new one,
 * or return null. The base model name is fetched first and goes with the session id into the cache
 * lookup. Prompt text built from the system instruction, the converted contents and the prefix
 * serves two purposes: checking a stored entry's prefix hash and being passed to whichever
 * generation path is chosen. A null result means neither cache path ran.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.util.Log
import com.google.mlkit.genai.common.GenAiException
import com.google.mlkit.genai.common.StreamingCallback
import com.google.mlkit.genai.prompt.Content
import com.google.mlkit.genai.prompt.GenerateContentRequest
import kotlin.reflect.KClass

/**
 * Generates content through the session cache. A stored cache entry is reused while it still
 * matches the request's transcript; otherwise a new one is written if the request allows it.
 * Returns null when the base model name is unavailable or no cache path applies.
 */
internal suspend fun generateContentWithCache(
    model: GenerativeModelImpl,
    request: GenerateContentRequest,
    sessionId: String,
    transcript: List<Content>,
    callback: StreamingCallback?,
    resultType: KClass<out CacheResultBase>,
    streaming: Boolean,
): Any? {
    // A GenAiException here returns null before any cache is read or deleted; other exceptions
    // propagate to the caller.
    val baseModelName = try {
        model.getBaseModelName()
    } catch (e: GenAiException) {
        Log.w("GenerativeModel", "Failed to get base model name, falling back to major processor", e)
        return null
    }
    val promptText = PromptTextInput(buildPromptText(
        request.systemInstruction?.textString,
        ContentConverter.toContents(request),
        request.promptPrefix?.textString ?: ""))

    val cacheManager = model.getImplicitCacheManager()
    val context = GenerativeModelImpl.context
    // A null result skips both checks below and leads straight to the write-or-null choice at the
    // end.
    var existingCache = cacheManager.findCacheMetadata(
        context, sessionId, baseModelName)

    // Index of the last turn with role 1, or -1 if there is none.
    val lastAssistantIndex = request.contents.indexOfLast { it.role == 1 }

    // A stored cache is dropped when the request has no such turn or ends with it; otherwise
    // its recorded prefix must still match the request's contents up to that turn.
    if (existingCache != null && (lastAssistantIndex < 0 || lastAssistantIndex == request.contents.size - 1)) {
        // Deletion happens before generation so the entry cannot be reused later. With contents of
        // roles [0, 1], the role-1 turn is at index 1, which equals size - 1, so the entry is
        // dropped.
        cacheManager.deleteCache(context, sessionId)
        existingCache = null
    } else if (existingCache != null && existingCache.cachedContentCount > 0) {
        val prefixHash = existingCache.prefixHash
        // A null or blank prefix hash also skips the check, so the entry is reused without
        // comparison.
        if (prefixHash != null && prefixHash.isNotBlank()) {
            // With roles [0, 1, 0], lastAssistantIndex is 1 and expectedPrefixEnd is 2. The entry
            // survives only if it recorded 2 contents and textFrom with end 2 equals its stored
            // hash.
            val expectedPrefixEnd = lastAssistantIndex + 1
            val cachePrefixValid =
                expectedPrefixEnd == existingCache.cachedContentCount &&
                        promptText.textFrom(request.contents, expectedPrefixEnd) ==
                            existingCache.prefixHash

            if (!cachePrefixValid) {
                Log.w(
                    "GenerativeModel",
                    "Session cache prefix mismatch for sessionId=$sessionId; invalidating session cache and rebuilding from full transcript.",
                )
                cacheManager.deleteCache(context, sessionId)
                existingCache = null
            }
        }
    }

    // A surviving entry always takes the reuse path, whatever enableSessionCacheWrite says.
    return if (existingCache != null) {
        model.generateWithSessionCache(
            request = request,
            sessionId = sessionId,
            baseModelName = baseModelName,
            existingCache = existingCache,
            transcript = transcript,
            promptText = promptText,
            callback = callback,
            resultType = resultType,
            streaming = streaming,
        )
    } else if (request.enableSessionCacheWrite) {
        model.generateWithNewCache(
            request = request,
            sessionId = sessionId,
            baseModelName = baseModelName,
            transcript = transcript,
            promptText = promptText,
            callback = callback,
            resultType = resultType,
            streaming = streaming,
        )
    } else {
        // Reached only when no valid entry remains and the request does not allow writing.
        null
    }
}
