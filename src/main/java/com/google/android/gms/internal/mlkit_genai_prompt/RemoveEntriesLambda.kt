/*
 * Removes registry entries whose name matches the target and deletes each one's stored cache, then
 * clears stored caches by a name filter; returns true if any deletion succeeded.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.content.Context

internal class RemoveEntriesLambda(val registry: CacheRegistry, val targetName: String, val context: Context) {
    suspend fun invoke(): Boolean {
        var deleted = false
        val iterator = registry.cacheEntries.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.value.name == targetName) { iterator.remove(); if (registry.storage.deleteCache(context, entry.value.path)) deleted = true }
        }
        // The stored caches are always cleared as well, even when matching entries were already removed
        return registry.storage.deleteCaches(context, CacheNameFilter(targetName)) || deleted
    }
}
