/*
 * Tests TermuxBootstrapManager against Robolectric shadows: an installed package in the shadow
 * package manager and a granted permission play the Termux side, and termuxAnswers plays its reply
 * by firing the PendingIntent carried in the last started service intent. The first test walks the
 * setup stages and job flags in order, and the second checks one chat-turn intent's arguments and
 * stdin plus a launch refused with SecurityException. The third runs RELAY_JS under a real node
 * process against a local HTTP server and checks which lines it posts.
 */
package jp.dordenex.methings.service

import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A plain Application keeps the app's own Application class from starting in these tests.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TermuxBootstrapManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Answers the last RUN_COMMAND intent the way Termux does, through its PendingIntent. */
    private fun termuxAnswers(exitCode: Int, stdout: String = "", stderr: String = "") {
        // nextStartedService takes and removes the earliest started intent not yet taken, so this
        // must follow the call that sent the command it answers.
        val sent = shadowOf(app).nextStartedService
        val reply = sent.getParcelableExtra<PendingIntent>(TermuxBootstrapManager.EXTRA_PENDING_INTENT)!!
        val result = Bundle().apply { putInt("exitCode", exitCode); putString("stdout", stdout); putString("stderr", stderr) }
        // The result Bundle travels under RESULT_BUNDLE in the fill-in intent, with exitCode,
        // stdout and stderr as its keys.
        reply.send(app, 0, Intent().putExtra(TermuxBootstrapManager.RESULT_BUNDLE, result))
        // Idling the main looper delivers the PendingIntent's result before the test reads status.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun stagesAndJobFlagsChangeInTheOrderTheOneTapSetupPolls() {
        val manager = TermuxBootstrapManager(app)
        // refreshStatus is called after every change to the package or permission, because the
        // stage is only recomputed then.
        assertEquals(TermuxSetupStage.NEED_TERMUX, manager.status.value.stage)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.termux"; versionName = "0.118.1" })
        manager.refreshStatus()
        assertEquals(TermuxSetupStage.NEED_RUN_COMMAND_PERMISSION, manager.status.value.stage)
        shadowOf(app).grantPermissions(TermuxBootstrapManager.PERMISSION_RUN_COMMAND)
        manager.refreshStatus()
        assertEquals(TermuxSetupStage.NEED_EXTERNAL_APPS, manager.status.value.stage)
        // The manual mark moves the stage on its own, with no refresh.
        manager.markExternalAppsReadyManually()
        assertEquals(TermuxSetupStage.NEED_BASE_UBUNTU, manager.status.value.stage)

        // The label is up before installBaseUbuntu returns, and a second job is refused meanwhile.
        assertTrue(manager.installBaseUbuntu().isSuccess)
        assertEquals(TermuxSetupStage.BOOTSTRAPPING, manager.status.value.stage)
        // While the Ubuntu job runs, a CLI install is refused with a failed Result.
        assertTrue(manager.installCli(CliHarness.CLAUDE).isFailure)
        termuxAnswers(0)
        var st = manager.status.value
        assertEquals(TermuxSetupStage.READY, st.stage)
        assertNull(st.runningJobLabel)

        // A failed CLI install clears the job with the CLI still missing and Termux's stderr shown.
        assertTrue(manager.installCli(CliHarness.CODEX).isSuccess)
        assertEquals(CliHarness.CODEX, manager.status.value.installingCli)
        // Exit code 1 ends the job as failed: installingCli and runningJobLabel are cleared and
        // stderr becomes errorText.
        termuxAnswers(1, stderr = "npm ERR! network")
        st = manager.status.value
        assertNull(st.installingCli)
        assertNull(st.runningJobLabel)
        assertFalse(st.installedClis.contains(CliHarness.CODEX))
        assertEquals("npm ERR! network", st.errorText)

        // The CLI check reads what Termux prints, and survives a restart.
        manager.syncRealCliStates(force = true)
        termuxAnswers(0, stdout = "ubuntu=1\ninstalled=claude\nversion=claude=2.0.1\nauth=claude\nauth=codex\n")
        // A fresh manager on the same app reports the same sets, so the check's result outlives
        // the instance that read it.
        st = TermuxBootstrapManager(app).status.value
        assertEquals(setOf(CliHarness.CLAUDE), st.installedClis)
        assertEquals(setOf(CliHarness.CLAUDE), st.authenticatedClis)
        assertTrue(st.linuxReady)
    }

    @Test
    fun chatTurnIsOneRunCommandIntentAndAFailedLaunchGivesTheError() {
        val manager = TermuxBootstrapManager(app)
        // The run id a1b2c3 reappears as the relay's second argument and in the event route's
        // query, which ties the CLI's events to this run.
        val res = manager.runCliChatTurn(CliHarness.CLAUDE, "a1b2c3", "hello", "sess-9", "cat.jpg", "/9j/AA==", null)
        assertTrue(res.isSuccess)
        val sent = shadowOf(app).nextStartedService
        assertEquals(ComponentName("com.termux", "com.termux.app.RunCommandService"), sent.component)
        assertEquals(TermuxBootstrapManager.PROOT_DISTRO, sent.getStringExtra(TermuxBootstrapManager.EXTRA_COMMAND_PATH))
        val args = sent.getStringArrayExtra(TermuxBootstrapManager.EXTRA_ARGUMENTS)!!.toList()
        // Expected layout: elements 0 to 4 log into the distro and start node -e, element 5 holds
        // the relay script and is not checked, 6 to 8 are the relay's tag, run id and event URL,
        // and the CLI command starts at 9.
        assertEquals(listOf("login", "ubuntu", "--", "node", "-e"), args.take(5))
        assertEquals(listOf("methings-relay", "a1b2c3", "${TermuxBootstrapManager.EVENT_ROUTE}?run_id=a1b2c3&cli=claude"), args.subList(6, 9))
        assertEquals(listOf("claude", "-p"), args.subList(9, 11))
        assertEquals("sess-9", args[args.indexOf("--resume") + 1])
        // The prompt goes through stdin as JSON, not through argv; with an image attached, a
        // placeholder line is expected after the text.
        val payload = JSONObject(sent.getStringExtra(TermuxBootstrapManager.EXTRA_STDIN)!!)
        assertEquals("hello\n\n[Attached image: @IMAGE@]", payload.getString("prompt"))
        assertEquals("cat.jpg", payload.getString("image_name"))

        // startService throws SecurityException, as Android does when the caller lacks the
        // permission. The manager is expected to return it as a failed Result with its message,
        // not to throw.
        val refusing = object : ContextWrapper(app) {
            override fun startService(service: Intent): ComponentName =
                throw SecurityException("Not allowed without permission com.termux.permission.RUN_COMMAND")
        }
        val failed = TermuxBootstrapManager(refusing).runCliChatTurn(CliHarness.CODEX, "r2", "hi", null)
        assertTrue(failed.exceptionOrNull()!!.message!!.contains("without permission com.termux.permission.RUN_COMMAND"))
    }

    @Test
    fun relayPostsEachJsonLineThenTheDonePacket() {
        val posts = CopyOnWriteArrayList<String>()
        // Port 0 lets the OS pick a free port. The handler records each POST's query and body and
        // answers 200 with no body (length -1).
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/cli/event") { ex ->
            posts += ex.requestURI.query + " " + ex.requestBody.readBytes().decodeToString()
            ex.sendResponseHeaders(200, -1)
            ex.close()
        }
        server.start()
        try {
            // The shell CLI reads one stdin line, prints an assistant JSON line with that text, a
            // non-JSON line and a result line, writes oops to stderr and exits with 3.
            val cli = "read -r p; printf '{\"type\":\"assistant\",\"text\":\"%s\"}\\nnot json\\n{\"type\":\"result\"}\\n' \"\$p\"; echo oops >&2; exit 3"
            val relay = ProcessBuilder(
                "node", "-e", TermuxBootstrapManager.RELAY_JS, "methings-test", "r1",
                "http://127.0.0.1:${server.address.port}/cli/event?run_id=r1&cli=claude", "sh", "-c", cli,
            ).start()
            // Closing stdin ends the input, so read -r returns; the relay is expected to pass only
            // the prompt field's text to the CLI.
            relay.outputStream.use { it.write("{\"prompt\":\"hello there\"}".toByteArray()) }
            assertTrue(relay.waitFor(20, TimeUnit.SECONDS))
            assertEquals(3, relay.exitValue())
            // The non-JSON line is dropped, the JSON lines are posted in order, and the done
            // packet carries exit code 3 and the stderr tail; node itself exits with 3 as well.
            assertEquals(
                listOf(
                    "run_id=r1&cli=claude {\"type\":\"assistant\",\"text\":\"hello there\"}",
                    "run_id=r1&cli=claude {\"type\":\"result\"}",
                    "run_id=r1&cli=claude {\"_methings_done\":true,\"rc\":3,\"stderr_tail\":\"oops\\n\"}",
                ),
                posts,
            )
        } finally {
            server.stop(0)
        }
    }
}
