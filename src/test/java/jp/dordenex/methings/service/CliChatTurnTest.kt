package jp.dordenex.methings.service

import android.content.pm.PackageInfo
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import jp.dordenex.methings.MethingsApp
import jp.dordenex.methings.agent.ChatRole
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.TermuxStandIn

/** One chat turn the way the start launcher runs it: the app's RUN_COMMAND intents go to the stand-in Termux. */
@RunWith(RobolectricTestRunner::class)
class CliChatTurnTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication() as MethingsApp

    /**
     * Hands the app's next intent for Termux to the stand-in, turning the main looper until done
     * holds. With port, the app's loopback routes in its arguments go to that port: other runs on
     * this machine may hold the app's own port.
     */
    private fun termuxRuns(port: Int? = null, done: () -> Boolean) {
        val intent = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.packageName == "com.termux" }
        if (port != null) {
            val args = intent.getStringArrayExtra(TermuxBootstrapManager.EXTRA_ARGUMENTS)!!
            intent.putExtra(TermuxBootstrapManager.EXTRA_ARGUMENTS, args.map { it.replace("127.0.0.1:33390/", "127.0.0.1:$port/") }.toTypedArray())
        }
        TermuxStandIn.handle(app, intent)
        val until = System.currentTimeMillis() + 60_000
        while (!done()) {
            assertTrue("Termux command still running", System.currentTimeMillis() < until)
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun ubuntuAndClaudeInstallThenATurnStreamsBackItsAnswer() {
        System.setProperty("methings.termux.root", tmp.root.path)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.termux"; versionName = "0.118.1" })
        shadowOf(app).grantPermissions(TermuxBootstrapManager.PERMISSION_RUN_COMMAND)
        val termux = app.termuxBootstrap
        termux.refreshStatus()
        termux.markExternalAppsReadyManually()
        assertTrue(termux.installBaseUbuntu().isSuccess)
        termuxRuns { termux.status.value.runningJobLabel == null }
        assertTrue(termux.installCli(CliHarness.CLAUDE).isSuccess)
        termuxRuns { termux.status.value.runningJobLabel == null }
        val st = termux.status.value
        assertEquals(null, st.errorText)
        assertTrue(st.linuxReady)
        assertEquals(setOf(CliHarness.CLAUDE), st.installedClis)

        // The app's event route, as the server will serve it: each posted event goes to the runner.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/cli/event") { ex ->
            val q = ex.requestURI.query.split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
            app.agentRunner.onCliStreamEvent(q.getValue("run_id"), q.getValue("cli"), JSONObject(ex.requestBody.readBytes().decodeToString()))
            ex.sendResponseHeaders(200, -1)
            ex.close()
        }
        server.start()
        try {
            app.agentRunner.sendUserMessage("blink the LED twice")
            termuxRuns(server.address.port) { !app.agentRunner.isRunning.value }
        } finally {
            server.stop(0)
            System.clearProperty("methings.termux.root")
        }
        val entries = app.agentRunner.chatEntries.value
        assertEquals(listOf(ChatRole.USER, ChatRole.ASSISTANT), entries.map { it.role })
        assertEquals("Claude", entries.last().sender)
        assertTrue(entries.last().text, entries.last().text.contains("(4 words): \"blink the LED twice\""))
    }
}
