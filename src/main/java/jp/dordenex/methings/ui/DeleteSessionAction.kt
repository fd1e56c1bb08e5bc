/*
 * Click handler that deletes the chat session it was built with through the app's agent runner.
 */
package jp.dordenex.methings.ui

import jp.dordenex.methings.MethingsApp
import jp.dordenex.methings.agent.ChatSessionSummary

/**
 * Delete a chat session.
 */
private class DeleteSessionAction(
    private val app: MethingsApp,
    private val session: ChatSessionSummary,
) : () -> Unit {
    override fun invoke() {
        app.agentRunner.deleteSession(session.id)
    }
}
