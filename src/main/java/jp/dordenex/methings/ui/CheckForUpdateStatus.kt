/*
 * Checks the server URL in UI state for an update, writes the result and a version or error
 * message back into state, then clears the checking flag.
 */
package jp.dordenex.methings.ui

import androidx.compose.runtime.MutableState

import jp.dordenex.methings.MethingsApp
import jp.dordenex.methings.update.UpdateCheckResult

internal suspend fun checkForUpdateStatus(
    app: MethingsApp,
    updateServerUrl: MutableState<String>,
    updateResult: MutableState<UpdateCheckResult?>,
    updateStatusMsg: MutableState<String>,
    checkingUpdate: MutableState<Boolean>
) {
    val res = app.appUpdater.checkForUpdate(updateServerUrl.value.trim())
    // Failure clears any earlier result, so only the error message remains.
    res.fold(
        onSuccess = { result ->
            updateResult.value = result
            updateStatusMsg.value =
                if (result.hasUpdate) {
                    val m = result.manifest
                    "アップデートあり: v${m.versionName} (code ${m.versionCode})"
                } else {
                    val m = result.manifest
                    "最新です (v${m.versionName} / code ${m.versionCode})"
                }
        },
        onFailure = { e ->
            updateResult.value = null
            updateStatusMsg.value = "Error: ${e.message}"
        }
    )
    // Reached after either branch, so the flag resets whatever the check's outcome.
    checkingUpdate.value = false
}
