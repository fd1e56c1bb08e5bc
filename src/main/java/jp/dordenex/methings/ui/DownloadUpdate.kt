/*
 * Downloads the APK described by an update manifest, streaming percentage progress into UI state,
 * then either launches the Android installer for the downloaded file or shows the failure message.
 */
package jp.dordenex.methings.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import jp.dordenex.methings.MethingsApp
import jp.dordenex.methings.update.UpdateManifest

internal suspend fun downloadUpdate(
    app: MethingsApp,
    manifest: UpdateManifest,
    downloadProgress: MutableIntState,
    downloadingUpdate: MutableState<Boolean>,
    context: Context,
    updateStatusMsg: MutableState<String>
) {
    val dl =
        app.appUpdater.downloadApk(
            manifest,
            onProgress = { pct -> downloadProgress.intValue = pct }
        )
    // The downloading flag is cleared before the result is inspected, so it resets on success and
    // failure alike.
    downloadingUpdate.value = false
    dl.fold(
        onSuccess = { file ->
            updateStatusMsg.value = "SHA-256 verified. Opening Android installer..."
            val intent = app.appUpdater.createInstallIntent(file)
            context.startActivity(intent)
        },
        onFailure = { e ->
            updateStatusMsg.value = "Download failed: ${e.message}"
        }
    )
}
