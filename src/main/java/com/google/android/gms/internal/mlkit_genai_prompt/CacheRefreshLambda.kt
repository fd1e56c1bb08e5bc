/*
 * Performs the same implicit-cache-manager write as cacheWrite, passing the shared model context,
 * session id and key unchanged.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

/**
 * Runs the cache manager's write for the given session and key.
 */
internal suspend fun cacheRefresh(
    model: GenerativeModelImpl,
    sessionId: String,
    cacheKey: String,
) {
    model
        .getImplicitCacheManager()
        .writeCache(GenerativeModelImpl.context, sessionId, cacheKey)
}
