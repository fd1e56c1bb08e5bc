package jp.dordenex.methings.agent

import android.Manifest
import android.content.pm.PackageInfo
import android.content.Intent
import android.os.Bundle
import android.app.PendingIntent
import android.os.Looper
import jp.dordenex.methings.MethingsApp
import jp.dordenex.methings.service.TermuxBootstrapManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgentRunnerTest {
    private val app = RuntimeEnvironment.getApplication() as MethingsApp
    private val runner = app.agentRunner

    @Test
    fun sessionsAreCreatedSwitchedExportedImportedAndDeleted() {
        runner.newSession()
        val first = runner.activeSessionId.value
        runner.newSession()
        val second = runner.activeSessionId.value
        assertNotEquals(first, second)
        runner.switchSession(first)
        assertEquals(first, runner.activeSessionId.value)

        val exported = runner.exportSessionJson()!!
        // Importing creates a session with its own id and makes it active.
        val imported = runner.importSessionJson(exported).getOrThrow()
        assertEquals(imported.id, runner.activeSessionId.value)
        assertTrue(runner.sessions.value.map { it.id }.containsAll(listOf(first, second, imported.id)))

        runner.deleteSession(imported.id)
        assertFalse(runner.sessions.value.any { it.id == imported.id })
        // Deleting the active session moves the runner to another session.
        assertNotEquals(imported.id, runner.activeSessionId.value)
        // Bad JSON gives a failed Result rather than throwing.
        assertTrue(runner.importSessionJson("not json").isFailure)
    }

    @Test
    fun aMessageWithoutACliHarnessGivesTheNotSetUpEntry() {
        runner.sendUserMessage("hello")
        val last = runner.chatEntries.value.last()
        assertEquals(ChatRole.ERROR, last.role)
        assertEquals("External CLI Harness 未設定", last.title)
        assertFalse(runner.isRunning.value)
    }

    @Test
    fun cliEventsBecomeChatEntriesAndTheDonePacketEndsTheRun() {
        readyClaude(app)
        runner.sendUserMessage("blink the LED")
        assertTrue(runner.isRunning.value)
        // The service started by the message is the chat's RUN_COMMAND intent, which carries the
        // run id.
        val runId = runIdOf(shadowOf(app).nextStartedService)

        // The session id from the system event is kept, and it later shows in the export.
        runner.onCliStreamEvent(runId, "claude", JSONObject("""{"type":"system","session_id":"sess-42"}"""))
        runner.onCliStreamEvent(runId, "claude",
            JSONObject("""{"type":"assistant","message":{"content":[{"type":"text","text":"LED is blinking."}]}}"""))
        // An event under another run id adds no entry, so the entries stay USER and ASSISTANT
        // only.
        runner.onCliStreamEvent("other-run", "claude",
            JSONObject("""{"type":"assistant","message":{"content":[{"type":"text","text":"ignored"}]}}"""))
        // The done packet with rc 0 ends the run.
        runner.onCliStreamEvent(runId, "claude", JSONObject("""{"_methings_done":true,"rc":0}"""))

        assertFalse(runner.isRunning.value)
        val entries = runner.chatEntries.value
        assertEquals(listOf(ChatRole.USER, ChatRole.ASSISTANT), entries.map { it.role })
        assertEquals("LED is blinking.", entries.last().text)
        assertTrue(runner.exportSessionJson()!!.contains("sess-42"))
    }

    @Test
    fun aCaptureWithoutInterruptDuringACliRunIsIgnored() {
        readyClaude(app)
        runner.sendUserMessage("blink the LED")
        val runId = runIdOf(shadowOf(app).nextStartedService)
        // CAMERA is granted, so the check below shows the capture is dropped even with the
        // permission held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        runner.sendUserMessage("", captureNow = true)
        // The sleep leaves two seconds for any capture done off this thread to add an entry.
        Thread.sleep(2_000)
        assertEquals(listOf(ChatRole.USER), runner.chatEntries.value.map { it.role })
        runner.onCliStreamEvent(runId, "claude", JSONObject("""{"_methings_done":true,"rc":0}"""))
        assertFalse(runner.isRunning.value)
    }

    companion object {
        /** Termux installed and allowed, Ubuntu and Claude Code ready and signed in, as Termux reports it. */
        fun readyClaude(app: MethingsApp) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.termux"; versionName = "0.118.1" })
            shadowOf(app).grantPermissions(TermuxBootstrapManager.PERMISSION_RUN_COMMAND)
            val termux = app.termuxBootstrap
            // Refresh, the manual ready mark and the forced sync together leave one RUN_COMMAND
            // intent among the started services, and the next line reads it.
            termux.refreshStatus()
            termux.markExternalAppsReadyManually()
            termux.syncRealCliStates(force = true)
            val sent = shadowOf(app).nextStartedService
            val reply = sent.getParcelableExtra<PendingIntent>(TermuxBootstrapManager.EXTRA_PENDING_INTENT)!!
            // The reply's stdout reports Ubuntu present, claude installed and claude signed in,
            // with exit code 0.
            val result = Bundle().apply { putInt("exitCode", 0); putString("stdout", "ubuntu=1\ninstalled=claude\nauth=claude\n") }
            reply.send(app, 0, Intent().putExtra(TermuxBootstrapManager.RESULT_BUNDLE, result))
            // The main looper is idled so that the reply is handled before linuxReady is checked.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(termux.status.value.linuxReady)
        }

        /** The run id the chat relay posts its events under, from the RUN_COMMAND intent's arguments. */
        fun runIdOf(runCommand: Intent): String =
            runCommand.getStringArrayExtra(TermuxBootstrapManager.EXTRA_ARGUMENTS)!![6 + 1]
    }
}
