/*
 * Turns one JSON object into a SessionCacheEntry, exposed both as a static helper and through the
 * JsonParser interface, which delegates to it.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import org.json.JSONObject

object SessionCacheEntryParser : JsonParser<SessionCacheEntry> {

    @JvmStatic
    fun fromJson(jsonObject: JSONObject): SessionCacheEntry {
        // id, path and last_access_time are required; getString and getLong throw JSONException
        // when they are missing. Other fields fall back to defaults. session_id and prefix_hash
        // become null when absent, JSON null or blank. A negative size_bytes is clamped to 0.
        return SessionCacheEntry(
            cacheName = jsonObject.getString("id"),
            path = jsonObject.getString("path"),
            lastAccessTimeMillis = jsonObject.getLong("last_access_time"),
            modelName = jsonObject.optString("model_name", "unknown"),
            prefixTokenCount = jsonObject.optInt("prefix_token_count", 0),
            sessionId = if (jsonObject.isNull("session_id")) null else jsonObject.optString("session_id").takeIf { it.isNotBlank() },
            cachedContentCount = jsonObject.optInt("cached_content_count", 0),
            prefixHash = if (jsonObject.isNull("prefix_hash")) null else jsonObject.optString("prefix_hash").takeIf { it.isNotBlank() },
            sizeBytes = jsonObject.optLong("size_bytes", 0L).coerceAtLeast(0L),
        )
    }

    override fun parse(obj: JSONObject): SessionCacheEntry = fromJson(obj)
}
