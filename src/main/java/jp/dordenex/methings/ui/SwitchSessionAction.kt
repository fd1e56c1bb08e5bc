/*
 * Click handler that makes the given chat session active through the agent runner, then shows the
 * agent tab and closes the drawer.
 */
package jp.dordenex.methings.ui

import jp.dordenex.methings.MethingsApp
import jp.dordenex.methings.agent.ChatSessionSummary

/**
 * Switch to a different chat session.
 */
private class SwitchSessionAction(
    private val app: MethingsApp,
    private val session: ChatSessionSummary,
    private val onSelectAgentTab: () -> Unit,
    private val onCloseDrawer: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The switch runs before the tab change so the agent tab opens on the chosen session.
        app.agentRunner.switchSession(session.id)
        onSelectAgentTab()
        onCloseDrawer()
    }
}
