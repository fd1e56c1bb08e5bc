/*
 * Holds the metadata of one implicit cache entry and serialises it to a JSONObject. Required
 * fields are always written, optional ones only when set, and the name goes out under the key
 * "id".
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import org.json.JSONObject

data class ImplicitCacheMetadata(override val name: String, override val path: String, val lastAccessTime: Long, val modelName: String, val prefixTokenCount: Int, val sessionId: String?, val cachedContentCount: Int, val prefixHash: String?, val sizeBytes: Long) : CacheMetadata {
    override fun toJson(): JSONObject {
        val jSONObject = JSONObject()
        jSONObject.put("id", name)
        jSONObject.put("path", path)
        jSONObject.put("last_access_time", lastAccessTime)
        jSONObject.put("model_name", modelName)
        jSONObject.put("prefix_token_count", prefixTokenCount)
        // Optional fields are only written when they carry a value
        sessionId?.takeIf { it.isNotBlank() }?.let { jSONObject.put("session_id", it) }
        // Zero or negative counts are left out, so a count of 0 and an absent count read back the
        // same.
        if (cachedContentCount > 0) jSONObject.put("cached_content_count", cachedContentCount)
        prefixHash?.takeIf { it.isNotBlank() }?.let { jSONObject.put("prefix_hash", it) }
        if (sizeBytes > 0) jSONObject.put("size_bytes", sizeBytes)
        return jSONObject
    }
}
