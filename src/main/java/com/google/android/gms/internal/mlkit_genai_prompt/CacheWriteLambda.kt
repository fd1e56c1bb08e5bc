/*
 * Asks the model's implicit cache manager to write a session's cache under the given key, using
 * the shared model context.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

/**
 * Runs the cache manager's write for the given session and key.
 */
internal suspend fun cacheWrite(
    model: GenerativeModelImpl,
    sessionId: String,
    cacheKey: String,
) {
    model
        .getImplicitCacheManager()
        .writeCache(GenerativeModelImpl.context, sessionId, cacheKey)
}
