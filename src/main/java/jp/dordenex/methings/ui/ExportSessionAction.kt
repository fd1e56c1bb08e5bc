/*
 * Click handler that starts exporting a chat session by storing its id in shared state and
 * launching the export launcher with a suggested JSON file name.
 */
package jp.dordenex.methings.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import jp.dordenex.methings.agent.ChatSessionSummary

/**
 * Export a chat session: remembers the session id and launches the export launcher
 * with a file name derived from the session title.
 */
private class ExportSessionAction(
    private val session: ChatSessionSummary,
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val pendingExportId: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        pendingExportId.value = session.id
        // Each character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, and the result is cut to 24 characters, so "My chat!" gives "My_chat_".
        val safeTitle = session.title
            .replace(Regex("[^a-zA-Z0-9._-]"), "_")
            .take(24)
        // Spaces are already replaced, so only an empty title is blank here; the session id is
        // used instead.
        val baseName = "methings_${if (safeTitle.isBlank()) session.id else safeTitle}"
        exportLauncher.launch("$baseName.json")
    }
}
