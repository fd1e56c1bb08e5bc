/*
 * Builds a GenerativeModel from a GenerationConfig and gives process-wide access to per-session
 * turn counts and session caches. getClient passes the options to zzaem along with five
 * components. Each component is built from those same options and runs on options.workerExecutor.
 * They cover NORMAL_INFERENCE and STRUCTURED_OUTPUT_INFERENCE, each with INFERENCE_WITHOUT_CACHE
 * and INFERENCE_WITH_CACHE. The turn-count methods all go through zzagr.zza.zza(), keyed by
 * session ID. The two suspend cache methods need the ML Kit application context and report false
 * when it cannot be obtained.
 */
package com.google.mlkit.genai.prompt

import com.google.android.gms.internal.mlkit_genai_prompt.zzabz
import com.google.android.gms.internal.mlkit_genai_prompt.zzacg
import com.google.android.gms.internal.mlkit_genai_prompt.zzacw
import com.google.android.gms.internal.mlkit_genai_prompt.zzaem
import com.google.android.gms.internal.mlkit_genai_prompt.zzaga
import com.google.android.gms.internal.mlkit_genai_prompt.zzagc
import com.google.android.gms.internal.mlkit_genai_prompt.zzagk
import com.google.android.gms.internal.mlkit_genai_prompt.zzagm
import com.google.android.gms.internal.mlkit_genai_prompt.zzagr
import com.google.android.gms.internal.mlkit_genai_prompt.zzzn
import com.google.android.gms.internal.mlkit_genai_prompt.zzzt
import com.google.mlkit.common.sdkinternal.MlKitContext

object Generation {
    /**
     * Returns a [GenerativeModel] instance with default configuration options.
     *
     * @return A [GenerativeModel] instance.
     */
    fun getClient(): GenerativeModel {
        // An empty generationConfig block is passed, so every option keeps the default its builder
        // gives it.
        return getClient(generationConfig {})
    }

    /**
     * Returns a [GenerativeModel] instance with the specified configuration options.
     *
     * @param options The configuration options for the [GenerativeModel].
     * @return A [GenerativeModel] instance.
     */
    fun getClient(options: GenerationConfig): GenerativeModel {
        // The argument order is fixed. It is a NORMAL_INFERENCE zzagc without cache, a
        // NORMAL_INFERENCE zzzt with a fresh zzzn, a NORMAL_INFERENCE zzagk with cache, then the
        // STRUCTURED_OUTPUT_INFERENCE zzagc and zzagk pair. zzacw.zzb is called separately for
        // each component, but all of them share options.workerExecutor.
        return zzaem(
            options,
            zzagc(
                zzacw.zzb(options, zzabz.NORMAL_INFERENCE),
                options.workerExecutor,
                zzacg(options, zzagm.INFERENCE_WITHOUT_CACHE),
            ),
            zzzt(
                zzacw.zzb(options, zzabz.NORMAL_INFERENCE),
                options.workerExecutor,
                zzzn(),
            ),
            zzagk(
                zzacw.zzb(options, zzabz.NORMAL_INFERENCE),
                options.workerExecutor,
                zzacg(options, zzagm.INFERENCE_WITH_CACHE),
            ),
            zzagc(
                zzacw.zzb(
                    options,
                    zzabz.STRUCTURED_OUTPUT_INFERENCE,
                ),
                options.workerExecutor,
                zzacg(options, zzagm.INFERENCE_WITHOUT_CACHE),
            ),
            zzagk(
                zzacw.zzb(
                    options,
                    zzabz.STRUCTURED_OUTPUT_INFERENCE,
                ),
                options.workerExecutor,
                zzacg(options, zzagm.INFERENCE_WITH_CACHE),
            ),
        )
    }

    /**
     * Returns the current turn count for a session.
     *
     * @param sessionId The ID of the session.
     * @return The number of turns in the session.
     */
    fun getSessionTurnCount(sessionId: String): Int {
        // Reads through the same zzagr.zza.zza() accessor that setSessionTurnCount and
        // clearSessionTurnCount write and clear through.
        return zzagr.zza.zza().zza(sessionId)
    }

    /**
     * Sets the turn count for a session.
     *
     * @param sessionId The ID of the session.
     * @param count The number of turns in the session.
     */
    fun setSessionTurnCount(sessionId: String, count: Int) {
        // No range check happens here, so zero or negative counts pass through unchanged.
        zzagr.zza.zza().zzb(sessionId, count)
    }

    /**
     * Clears the session turn count for a session.
     *
     * @param sessionId The ID of the session.
     * @return true if the turn count was cleared, false otherwise.
     */
    fun clearSessionTurnCount(sessionId: String): Boolean {
        return zzagr.zza.zza().zze(sessionId)
    }

    /**
     * Clears all session caches.
     *
     * @return true if the operation was called successfully, false otherwise.
     */
    suspend fun clearAllSessionCaches(): Boolean {
        // An IllegalStateException while fetching the ML Kit context ends the call with false, so
        // callers see a failure result instead of an exception.
        val applicationContext =
            try {
                MlKitContext.getInstance().applicationContext
            } catch (e: IllegalStateException) {
                return false
            }
        // Only the IllegalStateException above becomes false. The result of zzk is not inspected,
        // so once it returns without throwing, the method reports true.
        zzaga.zza.zza(null).zzk(applicationContext!!)
        return true
    }

    /**
     * Deletes the cache for a given session.
     *
     * @param sessionId The ID of the session to delete the cache for.
     * @return true if the cache was deleted, false otherwise.
     */
    suspend fun deleteSessionCache(sessionId: String): Boolean {
        val applicationContext =
            try {
                MlKitContext.getInstance().applicationContext
            } catch (e: IllegalStateException) {
                return false
            }
        // Unlike clearAllSessionCaches, this returns zzi's own Boolean for the given session
        // instead of a fixed true.
        return zzaga.zza.zza(null).zzi(applicationContext!!, sessionId)
    }
}
