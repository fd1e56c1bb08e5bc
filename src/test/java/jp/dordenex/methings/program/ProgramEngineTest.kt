/*
 * Drives the app's ProgramEngine through its program list: upsert, runOnce, periodic enabling,
 * stop and delete, then a run whose CLI output is fed in as stream events. Runs finish
 * asynchronously, so every check polls engine.programs through waitFor. program() reads the
 * current entry for an id from programs.value on each call.
 */
package jp.dordenex.methings.program

import jp.dordenex.methings.MethingsApp
import jp.dordenex.methings.agent.AgentRunnerTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProgramEngineTest {
    private val app = RuntimeEnvironment.getApplication() as MethingsApp
    private val engine = app.programEngine

    private fun program(id: String) = engine.programs.value.single { it.id == id }

    /**
     * Poll every 20 ms; the assertion fails the test once 10 s pass without check() holding.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!check()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    @Test
    fun programsAreUpsertedRunStoppedLoopedAndDeleted() {
        // An interval of 5 s comes back as 10, and the new program heads the list.
        val p = engine.upsert(AgentProgram(name = "Check board", prompt = "read the sensor", intervalSec = 5))
        assertEquals(10, p.intervalSec)
        assertEquals(p.id, engine.programs.value.first().id)

        // With no CLI harness set up, a single run ends with the not-set-up message and is no
        // longer running.
        engine.runOnce(p.id)
        waitFor("the not-set-up result") { program(p.id).lastOutput.startsWith("External CLI Harness が未設定です") }
        assertFalse(program(p.id).isRunning)

        // A periodic trigger plus enabling starts the loop; clearing lastOutput lets waitFor see
        // the loop's own first result.
        engine.upsert(program(p.id).copy(trigger = ProgramTrigger.PERIODIC, lastOutput = ""))
        engine.setEnabled(p.id, true)
        assertTrue(program(p.id).enabled)
        waitFor("the loop's first run") { program(p.id).lastOutput.startsWith("External CLI Harness") }
        engine.stopProgram(p.id)
        assertFalse(program(p.id).isRunning)
        engine.setEnabled(p.id, false)
        assertFalse(program(p.id).enabled)

        engine.delete(p.id)
        assertTrue(engine.programs.value.none { it.id == p.id })
    }

    @Test
    fun aRunThroughTheCliKeepsItsAnswerAsTheOutput() {
        // readyClaude prepares the Claude CLI, so the run starts a RUN_COMMAND service intent
        // whose run id links the events below to it.
        AgentRunnerTest.readyClaude(app)
        val p = engine.upsert(AgentProgram(name = "Greeter", prompt = "say hi"))
        engine.runOnce(p.id)
        var started: android.content.Intent? = null
        waitFor("the RUN_COMMAND intent") { shadowOf(app).nextStartedService?.also { started = it } != null }
        val runId = AgentRunnerTest.runIdOf(started!!)
        // An assistant text event followed by the done marker with rc 0 finishes the run and
        // leaves that text as lastOutput.
        engine.onCliStreamEvent(runId, "claude",
            JSONObject("""{"type":"assistant","message":{"content":[{"type":"text","text":"hi from the board"}]}}"""))
        engine.onCliStreamEvent(runId, "claude", JSONObject("""{"_methings_done":true,"rc":0}"""))
        waitFor("the run to finish") { !program(p.id).isRunning }
        assertEquals("hi from the board", program(p.id).lastOutput)
    }
}
