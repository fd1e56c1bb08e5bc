/*
 * Requests missing runtime permissions by launching PermissionRequestActivity and suspending until
 * it reports back. Each request gets a fresh id and a CompletableDeferred stored under that id.
 * The activity carries the id in its intent and calls onResult, which removes and completes the
 * matching deferred. The caller's finally block also removes the entry, so a late or duplicate
 * result finds nothing and is ignored.
 */
package jp.dordenex.methings.device

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object PermissionHelper {
    /**
     * Ids start at 101 because incrementAndGet runs before first use, which keeps them clear of
     * the activity's negative "invalid" marker.
     */
    private val nextRequestId = AtomicInteger(100)
    private val waiters = ConcurrentHashMap<Int, CompletableDeferred<Boolean>>()

    fun hasAll(context: Context, permissions: List<String>): Boolean {
        return permissions.all { perm ->
            ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED
        }
    }

    suspend fun ensurePermissions(context: Context, permissions: List<String>, timeoutMs: Long = 30_000L): Boolean {
        val missing = permissions.filter { perm ->
            ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) return true
        val reqId = nextRequestId.incrementAndGet()
        val deferred = CompletableDeferred<Boolean>()
        waiters[reqId] = deferred
        val intent = Intent(context, PermissionRequestActivity::class.java).apply {
            // Required when the context is not an Activity, such as a service or application
            // context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra(PermissionRequestActivity.EXTRA_REQ_ID, reqId)
            // Only the permissions not yet granted are sent, so the dialog never re-asks for
            // granted ones.
            putExtra(PermissionRequestActivity.EXTRA_PERMISSIONS, missing.toTypedArray())
        }
        context.startActivity(intent)
        return try {
            // A timeout yields null and becomes false; the activity itself is left running.
            withTimeoutOrNull(timeoutMs) { deferred.await() } ?: false
        } finally {
            waiters.remove(reqId)
        }
    }

    /**
     * An unknown or already handled id does nothing, since remove returns null.
     */
    internal fun onResult(reqId: Int, granted: Boolean) {
        waiters.remove(reqId)?.complete(granted)
    }
}
