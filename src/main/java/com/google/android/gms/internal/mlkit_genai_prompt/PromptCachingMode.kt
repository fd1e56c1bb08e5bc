/*
 * Decides whether a prompt request should be cached and which prefix text goes into the prompt.
 * NONE never caches, MULTITURN_SESSION always does, and STATIC_PREFIX caches only when canCache
 * accepts the request. The cachesPrefix flag controls only getPrefixText.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.prompt.GenerateContentRequest
import com.google.mlkit.genai.schema.tools.FunctionDeclaration

internal enum class PromptCachingMode(private val cachesPrefix: Boolean) {
    NONE(false),
    STATIC_PREFIX(true),
    MULTITURN_SESSION(true);

    fun shouldCache(
        request: GenerateContentRequest,
        declarations: List<FunctionDeclaration>,
    ): Boolean = when (this) {
        NONE -> false
        STATIC_PREFIX -> canCache(request, declarations)
        MULTITURN_SESSION -> true
    }

    /**
     * Returns the same result as shouldCache for every mode.
     */
    fun shouldCacheWithTools(
        request: GenerateContentRequest,
        declarations: List<FunctionDeclaration>,
    ): Boolean = when (this) {
        NONE -> false
        STATIC_PREFIX -> canCache(request, declarations)
        MULTITURN_SESSION -> true
    }

    // Modes that cache the prefix leave it out of the prompt text.
    fun getPrefixText(request: GenerateContentRequest): String =
        if (cachesPrefix) "" else request.promptPrefix?.textString ?: ""

    /**
     * Requires a non-null prefix and thinking turned off, then passes zzacv.zzd the prefix,
     * whether any declarations exist, and whether the system instruction has non-empty text.
     */
    private fun canCache(
        request: GenerateContentRequest,
        declarations: List<FunctionDeclaration>,
    ): Boolean {
        val cachedPrefix = request.promptPrefix ?: return false
        return !request.enableThinking &&
            zzacv.zzd(
                cachedPrefix,
                declarations.isNotEmpty(),
                request.systemInstruction?.textString?.isNotEmpty() ?: false,
            )
    }
}
