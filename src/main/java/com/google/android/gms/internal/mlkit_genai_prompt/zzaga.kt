/*
 * Stores, looks up and trims two kinds of cache file through zzaav stores: prefix caches keyed by
 * a hash of prompt contents plus model name, and session caches keyed by session id plus model
 * name. A session cache goes through two steps: access$4200 opens a file and records it in the
 * pending map zzd, then access$4300 commits it as metadata or access$4400 discards it. Commits and
 * prefix creations pass the store a callback (zzD or zzC) that picks entries to evict. When zzb
 * and zzc are the same store, removals run on that one store.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.content.Context
import android.os.ParcelFileDescriptor
import android.util.Log
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Manager for implicit caches.
 *
 * Prefix caches are kept in [zzb] and per-session caches in [zzc]; both are trimmed to their
 * least recently used entries once they grow past their limits.
 */
class zzaga internal constructor(
  private val zzb: zzaav,
  implicitCount: Int,
  options: zzabi = zzabi.zza,
  private val zzc: zzaav,
  sessionCount: Int,
  byteCount: Long,
) {

  // Session caches opened for writing but not yet committed, keyed by zzA(sessionId, modelName)
  private val zzd = ConcurrentHashMap<String, zzafl>()

  /**
   * Opens the cache file named by the metadata in the given store, and returns null when the store
   * holds no metadata under that name.
   */
  private suspend fun zzB(
    context: Context,
    store: zzaav,
    metadata: zzafh,
  ): ParcelFileDescriptor? {
    val cacheName = metadata.zza()
    val metadataFile = zzaav.`access$3700`(store, context, cacheName) ?: return null
    val descriptor = zzaav.`access$4000`(store, context, metadataFile)
    // The last-used time is rewritten only after a successful open, so failed opens leave the
    // entry's recency as it was.
    if (descriptor != null) {
      // Refresh the last-used time of the opened cache
      zzaav.`access$3900`(store, context, cacheName, zzaff(metadataFile, System.currentTimeMillis()))
    }
    return descriptor
  }

  /**
   * Picks prefix caches to evict once more than 10 exist, taking the first ones in zzafy order.
   * For example, 13 entries give needed = 3, so the first 3 sorted entries are returned.
   */
  private fun zzC(metadata: Map<String, zzafh>): List<zzafh> {
    val count = metadata.size
    if (count <= 10) return emptyList()
    val needed = count - 10
    val sorted = metadata.values.sortedWith(zzafy())
    val evicted = sorted.take(needed)
    evicted.forEach { Log.i("ImplicitCacheManager", "Cache limit reached. Remove least recent used cache with name ${it.zza()}") }
    return evicted
  }

  /**
   * Picks session caches to evict while more than 50 remain or their total size is over 256 MiB.
   * Entries with a null zzg() are not session caches and are ignored.
   */
  private fun zzD(context: Context, metadata: Map<String, zzafh>): List<zzafh> {
    val candidates = metadata.values.filter { it.zzg() != null }
    var count = candidates.size
    // Count and byte total include entries that zzaey.zzg excludes from eviction, so the loop can
    // end with the limits still exceeded.
    var totalBytes = candidates.sumOf { zzE(context, it) }
    val evictedItems = candidates.filter { !zzaey.zzg(it.zzg()) }.sortedWith(zzafz())
    val result = ArrayList<zzafh>()
    for (item in evictedItems) {
       // Example: 52 eligible caches totalling 200 MiB evict the first two in zzafz order, leaving
       // count 50, and the loop then stops.
       if (count > 50 || totalBytes > 256 * 1024 * 1024) {
         result.add(item)
         count--
         totalBytes -= zzE(context, item)
         Log.i("ImplicitCacheManager", "Session cache limit reached. Remove least recently used session cache ${item.zza()}")
       } else {
         break
       }
    }
    return result
  }

  /**
   * Uses the size recorded in the metadata when it is positive; otherwise asks the session store
   * for the file's size by its file name.
   */
  private fun zzE(context: Context, item: zzafh): Long {
    return if (item.zzj() > 0L) item.zzj() else zzc.zzi(context, item.zzb())
  }

  /**
   * Deletes a cache by name from whichever store holds it, and returns false for a blank name.
   */
  suspend fun zzi(context: Context, cacheName: String): Boolean {
    if (cacheName.isBlank()) return false
    return zzaey.zzb(cacheName) {
      // A pending session file with this name is dropped from zzd first, so a later commit cannot
      // store metadata for a deleted file.
      val iterator = zzd.entries.iterator()
      var found = false
      while (iterator.hasNext()) {
        val entry = iterator.next()
        if (entry.value.zzb() == cacheName) {
          iterator.remove()
          found = true
          break
        }
      }
      if (found) {
        // The pending file lives in the session store, so its deletion counts in the result.
        val deleted = zzaav.`access$4400`(zzc, context, cacheName)
        if (zzb != zzc) {
          return@zzb zzaav.`access$4400`(zzb, context, cacheName) || deleted
        }
        return@zzb deleted
      }
      if (zzb != zzc) {
        // The name may be a prefix or a session cache, so both stores are asked to delete it.
        val result = zzaav.`access$4400`(zzb, context, cacheName)
        return@zzb zzaav.`access$4400`(zzc, context, cacheName) || result
      }
      zzaav.`access$4400`(zzb, context, cacheName)
    }
  }

  /**
   * Discards every pending session file, then clears the session store.
   */
  suspend fun zzk(context: Context) {
    val iterator = zzd.entries.iterator()
    while (iterator.hasNext()) {
      val entry = iterator.next()
      iterator.remove()
      zzaav.`access$4400`(zzc, context, entry.value.zzb())
    }
    // When the two stores are the same object, zzafc.zza is passed to access$4500, which limits
    // what is removed from that single shared store.
    if (zzc != zzb) {
      zzaav.`access$4700`(zzc, context)
    } else {
      zzaav.`access$4500`(zzc, context, zzafc.zza)
    }
  }

  companion object {
    private val zze = ConcurrentHashMap<Any, Any>()
    private val zzf = WeakHashMap<Any, Any>()
    private val zzg = AtomicInteger()
    @Volatile private var zzh: zzaga? = null

    @JvmStatic
    fun zzA(sessionId: String, modelName: String): String {
      return "mlkit_session_v1:$modelName:$sessionId"
    }

    @JvmStatic
    fun zzF(key: String, value: String): String {
      return "${key}_$value"
    }

    @JvmStatic
    suspend fun `access$3700`(manager: zzaga, context: Context, contents: List<*>, modelName: String): zzafh? {
      return `access$3800`(manager, context, zzaey.zzi(contents), modelName)
    }

    // Looks up a stored prefix cache; session caches are never returned here
    @JvmStatic
    suspend fun `access$3800`(manager: zzaga, context: Context, key: String, modelName: String): zzafh? {
      if (key.isEmpty()) return null
      // The stored entry must also record the same model name, or it is rejected.
      val found = zzaav.`access$3700`(manager.zzb, context, zzF(key, modelName))
      if (found != null && found.zze() == modelName && found.zzg() == null) {
        return found
      }
      return null
    }

    @JvmStatic
    suspend fun `access$3900`(manager: zzaga, context: Context, metadata: zzafh): ParcelFileDescriptor? {
      return manager.zzB(context, manager.zzb, metadata)
    }

    // Looks up a stored session cache for this session and model
    @JvmStatic
    suspend fun `access$4000`(manager: zzaga, context: Context, sessionId: String, modelName: String): zzafh? {
      // A blank session id always gives null without reading the store.
      if (sessionId.isBlank()) return null
      val found = zzaav.`access$3700`(manager.zzc, context, zzA(sessionId, modelName))
      if (found != null && found.zze() == modelName && found.zzg() == sessionId) {
        return found
      }
      return null
    }

    @JvmStatic
    suspend fun `access$4100`(manager: zzaga, context: Context, sessionId: String, modelName: String): ParcelFileDescriptor? {
      val found = `access$4000`(manager, context, sessionId, modelName) ?: return null
      return manager.zzB(context, manager.zzc, found)
    }

    // Opens a new session cache file for writing, dropping any unfinished one for the same session
    @JvmStatic
    suspend fun `access$4200`(manager: zzaga, context: Context, sessionId: String, modelName: String): ParcelFileDescriptor? {
      if (sessionId.isBlank()) return null
      val key = zzA(sessionId, modelName)
      // Any earlier pending file for the same session is deleted, so at most one pending file
      // exists per session key.
      val previous = manager.zzd.remove(key)
      if (previous != null) {
        zzaav.`access$4400`(manager.zzc, context, previous.zzb())
      }
      val fileName = zzaaw.zza()
      val descriptor = zzaav.`access$4200`(manager.zzc, context, fileName)
      // A pending entry is recorded only when the file opened. After a failed open, the session
      // has no pending file, even if an older one was just deleted.
      if (descriptor != null) {
        manager.zzd[key] = zzafl(sessionId, modelName, fileName)
      }
      return descriptor
    }

    // Commits a written session cache as stored metadata and trims the session store
    @JvmStatic
    suspend fun `access$4300`(
      manager: zzaga,
      context: Context,
      sessionId: String,
      modelName: String,
      primaryCount: Int,
      secondaryCount: Int,
      tag: String?,
    ) {
      if (sessionId.isBlank()) return
      val key = zzA(sessionId, modelName)
      // If no file was opened for this session, or it was already committed or discarded, nothing
      // is stored.
      val entry = manager.zzd.remove(key) ?: return
      val store = manager.zzc
      // The size is read from the written file before commit, so zzE can use it later without
      // asking the store again.
      val sizeBytes = store.zzi(context, entry.zzb())
      val metadata = zzafh(
        key,
        entry.zzb(),
        System.currentTimeMillis(),
        modelName,
        primaryCount.coerceAtLeast(0),
        sessionId,
        secondaryCount.coerceAtLeast(0),
        if (tag.isNullOrBlank()) null else tag,
        sizeBytes,
      )
      // The store runs zzD on its current caches to choose which session caches to evict after
      // adding this one.
      zzaav.`access$4300`(store, context, metadata) { currentCaches: Map<String, zzafh> ->
        manager.zzD(context, currentCaches)
      }
    }

    // Discards an unfinished session cache
    @JvmStatic
    suspend fun `access$4400`(manager: zzaga, context: Context, sessionId: String, modelName: String) {
      if (sessionId.isBlank()) return
      val entry = manager.zzd.remove(zzA(sessionId, modelName)) ?: return
      zzaav.`access$4400`(manager.zzc, context, entry.zzb())
    }

    // Creates a new prefix cache entry and trims the prefix store
    @JvmStatic
    suspend fun `access$4700`(manager: zzaga, context: Context, contents: List<*>, modelName: String): ParcelFileDescriptor? {
      // An empty content key means no cache is created and null is returned.
      val key = zzaey.zzi(contents)
      if (key.isEmpty()) return null
      val cacheName = zzF(key, modelName)
      val fileName = zzaaw.zza()
      // A new prefix entry starts with zero counts, no session id, no tag and size 0; trimming
      // uses only zzC's count limit.
      val metadata = zzafh(cacheName, fileName, System.currentTimeMillis(), modelName, 0, null, 0, null, 0L)
      return zzaav.`access$4100`(manager.zzb, context, metadata) { currentCaches: Map<String, zzafh> ->
        manager.zzC(currentCaches)
      }
    }

    @JvmStatic
    suspend fun `access$4800`(manager: zzaga, context: Context, contents: List<*>, modelName: String, count: Int) {
      val key = zzaey.zzi(contents)
      if (key.isEmpty()) return
      // Updates the stored prefix entry with the given count, wrapped in zzafd.
      zzaav.`access$3900`(manager.zzb, context, zzF(key, modelName), zzafd(count))
    }

    @JvmStatic
    suspend fun `access$4900`(manager: zzaga, context: Context, metadata: zzafh) =
      zzaav.`access$4600`(manager.zzb, context, metadata)

    // Removes all prefix caches
    @JvmStatic
    suspend fun `access$5000`(manager: zzaga, context: Context) {
      // With one shared store, zzafe.zza is passed instead of clearing the whole store, since that
      // store also holds session caches.
      if (manager.zzc == manager.zzb) {
        zzaav.`access$4500`(manager.zzb, context, zzafe.zza)
      } else {
        zzaav.`access$4700`(manager.zzb, context)
      }
    }
  }
}
