/*
 * Runs scripts through ScriptEngine with a module folder holding robot.js, a tool callback that
 * echoes each call's arguments back as its result, and an ask_ai callback that answers "seen: "
 * plus the prompt. The tests check the result, the call counters and the logs of a working script.
 * They also check the error messages for a bad module path, a nested run_script and a timeout.
 */
package jp.dordenex.methings.script

import java.io.File
import java.nio.file.Files
import jp.dordenex.methings.agent.ToolResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ScriptEngineTest {
    private val lib = Files.createTempDirectory("js_lib").toFile().also {
        File(it, "robot.js").writeText("module.exports = { twice: (n) => tool('echo', { n }).n * 2 };")
    }

    private suspend fun run(code: String, timeoutMs: Long = 120_000L) = ScriptEngine().execute(
        code = code,
        timeoutMs = timeoutMs,
        libDir = lib,
        onToolCall = { call -> ToolResult(call.id, call.name, call.arguments.toString()) },
        onAskAi = { prompt, _, _ -> "seen: $prompt" },
    )

    @Test
    fun scriptCallsToolsRequiresAModuleAndAsksAi() = runBlocking {
        // twice(21) gets {n: 21} echoed back and doubles n to 42; its tool call plus the script's
        // own make two.
        val res = run("const robot = require('robot'); log('start', { a: 1 }); await sleep(5);\n" +
            "return { v: robot.twice(21), s: tool('echo', { s: 'x' }).s, ai: await ask_ai('hi') };")
        assertTrue(res.errorMessage, res.success)
        assertEquals("""{"v":42,"s":"x","ai":"seen: hi"}""", res.output)
        assertEquals(2, res.toolCallCount)
        assertEquals(1, res.aiCallCount)
        // log() joins its arguments with a space and writes objects as JSON.
        assertEquals(listOf("""start {"a":1}"""), res.logs)
    }

    @Test
    fun failuresComeBackAsErrorResults() = runBlocking {
        val bad = run("return require('../secret');")
        assertFalse(bad.success)
        assertTrue(bad.errorMessage, bad.errorMessage!!.contains("Invalid module name: ../secret"))
        assertTrue(run("tool('run_script', {});").errorMessage!!.contains("Recursive run_script is not allowed"))
        // For a timeoutMs of 10 the expected message names 1000ms.
        assertEquals("Script timed out after 1000ms", run("await sleep(5000);", timeoutMs = 10).errorMessage)
    }
}
