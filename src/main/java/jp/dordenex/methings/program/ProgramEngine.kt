/*
 * Keeps a persisted list of agent programs and runs them once on request or in periodic coroutine
 * loops, publishing every change through a StateFlow. When a bootstrap manager is present and
 * reports a ready Linux environment and an authenticated CLI, a run is handed to that CLI. Its
 * streamed events come back through onCliStreamEvent and onMcpToolExecuted, build up in an
 * ActiveCliRun, and complete the deferred that executeSingleRun awaits. Without a bootstrap
 * manager, a run loops over llmClient and toolRegistry directly. Every state change goes through
 * updateProgramState, so _programs stays the single source of truth and the stored JSON mirrors it
 * after each change.
 */
package jp.dordenex.methings.program

import android.content.Context
import android.content.SharedPreferences
import jp.dordenex.methings.agent.ConversationMessage
import jp.dordenex.methings.agent.LlmClient
import jp.dordenex.methings.agent.MemoryStore
import jp.dordenex.methings.agent.SettingsStore
import jp.dordenex.methings.agent.ToolRegistry
import jp.dordenex.methings.agent.ToolResult
import jp.dordenex.methings.service.TermuxBootstrapManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * Owns the program list, the periodic loop jobs and the in-flight CLI runs; its public methods are
 * the only way callers change program state.
 */
class ProgramEngine(
    context: Context,
    private val settingsStore: SettingsStore,
    private val llmClient: LlmClient,
    private val toolRegistry: ToolRegistry,
    private val memoryStore: MemoryStore,
    private val termuxBootstrap: TermuxBootstrapManager? = null,
) {
    /**
     * Holds the whole list as one JSON string under "programs_json"; load and save are its only
     * readers and writers.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("methings_v2_programs", Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failing run or loop from cancelling the others; Dispatchers.IO suits
     * the blocking LLM, tool and preference work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Keyed by program id and filled only by startPeriodicLoop; one-off runs launched by runOnce
     * are not tracked here.
     */
    private val activeJobs = ConcurrentHashMap<String, Job>()

    /**
     * Collects one CLI run's output; the deferred is completed exactly once, by the done event,
     * with the formatted text.
     */
    private data class ActiveCliRun(
        val programId: String,
        val cliName: String,
        val deferred: CompletableDeferred<String> = CompletableDeferred(),
        val assistantText: StringBuilder = StringBuilder(),
        val toolLog: StringBuilder = StringBuilder(),
    )
    /**
     * Keyed by runId rather than program id, since stream events carry only the runId.
     */
    private val activeCliRuns = ConcurrentHashMap<String, ActiveCliRun>()

    /**
     * Declared before the init block so the list is loaded before any loop reads it.
     */
    private val _programs = MutableStateFlow(load())
    val programs: StateFlow<List<AgentProgram>> = _programs.asStateFlow()

    /**
     * Restores the loops of enabled periodic programs when the engine is created.
     */
    init {
        _programs.value.filter { it.trigger == ProgramTrigger.PERIODIC && it.enabled }
            .forEach { startPeriodicLoop(it.id) }
    }

    /**
     * Inserts or replaces by id and clamps the interval, for example 5 becomes 10 and 100000
     * becomes 86400; new programs go to the front of the list.
     */
    fun upsert(program: AgentProgram): AgentProgram = synchronized(this) {
        val list = _programs.value.toMutableList()
        val idx  = list.indexOfFirst { it.id == program.id }
        val p    = program.copy(intervalSec = program.intervalSec.coerceIn(10, 86400))
        if (idx >= 0) list[idx] = p else list.add(0, p)
        _programs.value = list
        save(list)
        // Every upsert restarts the loop (startPeriodicLoop cancels the old job first), so an
        // edited program runs again at once; any other trigger or a disabled program is stopped.
        if (p.trigger == ProgramTrigger.PERIODIC && p.enabled) startPeriodicLoop(p.id)
        else stopProgram(p.id)
        p
    }

    fun delete(id: String) = synchronized(this) {
        // Stops first so that a loop or CLI run for this id does not outlive the program.
        stopProgram(id)
        val list = _programs.value.filter { it.id != id }
        _programs.value = list
        save(list)
    }

    fun setEnabled(id: String, enabled: Boolean) {
        // An unknown id returns without doing anything; the change goes through upsert so the loop
        // starts or stops to match.
        upsert(_programs.value.find { it.id == id }?.copy(enabled = enabled) ?: return)
    }

    fun runOnce(id: String) {
        val p = _programs.value.find { it.id == id } ?: return
        // Skips the call while a run is already in progress.
        if (p.isRunning) return
        // Kept in activeJobs while no loop is, so stopProgram can cancel it.
        scope.launch { executeSingleRun(id) }.also { job ->
            if (activeJobs.putIfAbsent(id, job) == null) job.invokeOnCompletion { activeJobs.remove(id, job) }
        }
    }

    fun stopProgram(id: String) {
        activeJobs.remove(id)?.cancel()
        // A program can have several CLI runs; each deferred is cancelled so its awaiting
        // executeSingleRun throws CancellationException.
        val runs = activeCliRuns.entries.filter { it.value.programId == id }
        if (runs.isNotEmpty()) {
            runs.forEach {
                activeCliRuns.remove(it.key)
                it.value.deferred.cancel()
            }
            // Called only when at least one CLI run was found for this program.
            termuxBootstrap?.cancelCliChatTurn()
        }
        updateProgramState(id) { it.copy(isRunning = false) }
    }

    // Tool calls made by an external CLI are attributed to the first active CLI run.
    fun onMcpToolExecuted(toolName: String, res: ToolResult) {
        // The first value in a ConcurrentHashMap has no defined order, so with several runs at
        // once the attribution is arbitrary.
        val run = activeCliRuns.values.firstOrNull() ?: return
        // Locks the run because callbacks can arrive on other threads while onCliStreamEvent is
        // appending to the same builders.
        synchronized(run) {
            run.toolLog.append("⚡ $toolName: ${res.text.trim().take(120)}").append('\n')
            updateProgramState(run.programId) {
                val out = formatRunOutput(run)
                // Shows a running placeholder naming the CLI and the tool until there is any text
                // to display.
                it.copy(lastOutput = out.ifBlank { "実行中 (${run.cliName}: $toolName)..." })
            }
        }
    }

    fun onCliStreamEvent(runId: String, cliId: String, json: JSONObject) {
        val run = activeCliRuns[runId] ?: return
        synchronized(run) {
            // The done marker ends the run: it is removed from the map and its deferred is
            // completed, so later events for this runId are ignored.
            if (json.optBoolean("_methings_done", false)) {
                val rc = json.optInt("rc", 0)
                val stderrTail = json.optString("stderr_tail", "").trim()
                val out = formatRunOutput(run)
                // Collected text wins over the exit code, so an rc of 1 with streamed text still
                // reports that text; the error line is used only when nothing was collected.
                val finalOut = if (out.isNotBlank()) {
                    out
                } else if (rc != 0) {
                    "Error (${run.cliName} rc=$rc): ${stderrTail.ifBlank { "CLI exited with code $rc" }}"
                } else {
                    "Completed (${run.cliName})."
                }
                // Removed before complete so that no further event can append after the awaiting
                // run resumes.
                activeCliRuns.remove(runId)
                run.deferred.complete(finalOut)
                return
            }

            // Events carrying an "event" field use the step_update/result format; others are keyed by "type".
            val ev = json.optString("event", "")
            if (ev.isNotEmpty()) {
                when (ev) {
                    "step_update" -> {
                        // A return here leaves the whole handler, which is fine because each event
                        // is handled on its own.
                        val stepUpdate = json.optJSONObject("step_update") ?: return
                        if (stepUpdate.optString("step_type") != "agent_response") return
                        val delta = stepUpdate.optString("text_delta", "")
                        if (delta.isNotEmpty()) {
                            run.assistantText.append(delta)
                            updateProgramState(run.programId) { it.copy(lastOutput = formatRunOutput(run)) }
                        }
                    }
                    "result" -> {
                        // A final result is used only when nothing was streamed, so the text is
                        // not duplicated.
                        val result = json.optJSONObject("result")?.optString("response", "")?.trim().orEmpty()
                        if (run.assistantText.isEmpty() && result.isNotEmpty()) {
                            run.assistantText.append(result)
                        }
                    }
                }
                return
            }

            // Events without an "event" field are dispatched by "type"; unknown types are ignored.
            when (json.optString("type", "")) {
                "assistant" -> {
                    val msg = json.optJSONObject("message") ?: return
                    val content = msg.optJSONArray("content") ?: return
                    for (i in 0 until content.length()) {
                        val part = content.optJSONObject(i) ?: continue
                        if (part.optString("type") != "text") continue
                        val text = part.optString("text", "").trim()
                        if (text.isEmpty()) continue
                        // Separate assistant messages are joined with newlines, and the stored
                        // output is refreshed after each part.
                        if (run.assistantText.isNotEmpty()) run.assistantText.append('\n')
                        run.assistantText.append(text)
                        updateProgramState(run.programId) { it.copy(lastOutput = formatRunOutput(run)) }
                    }
                }
                "item.completed" -> {
                    val item = json.optJSONObject("item") ?: return
                    if (item.optString("type") != "agent_message") return
                    val text = item.optString("text", "").trim()
                    if (text.isEmpty()) return
                    if (run.assistantText.isNotEmpty()) run.assistantText.append('\n')
                    run.assistantText.append(text)
                    updateProgramState(run.programId) { it.copy(lastOutput = formatRunOutput(run)) }
                }
                "result" -> {
                    val text = json.optString("result", "").trim()
                    // Same fallback as the "result" event above: used only when no assistant text
                    // arrived.
                    if (run.assistantText.isEmpty() && text.isNotEmpty()) {
                        run.assistantText.append(text)
                    }
                }
                "error" -> {
                    val err = json.optString("message", "").trim()
                    // Errors go into the tool log, so they show after the "---" separator and not
                    // in the main text.
                    if (err.isNotEmpty()) run.toolLog.append("⚠ $err").append('\n')
                }
            }
        }
    }

    /**
     * Builds the assistant text, then "---", then the tool log; the separator appears only when
     * both are non-empty, and a log with no text appears alone.
     */
    private fun formatRunOutput(run: ActiveCliRun): String {
        val parts = StringBuilder()
        val main = run.assistantText.toString().trim()
        if (main.isNotEmpty()) {
            parts.append(main).append('\n')
        }
        val tools = run.toolLog.toString().trim()
        if (tools.isNotEmpty()) {
            if (main.isNotEmpty()) parts.append("---").append('\n')
            parts.append(tools)
        }
        // The 2000-character cap applies after trimming, so the stored output stays bounded
        // however long the stream runs.
        return parts.toString().trim().take(2000)
    }

    private fun startPeriodicLoop(id: String) {
        // Cancelling any previous job keeps at most one loop per program.
        activeJobs.remove(id)?.cancel()
        val job = scope.launch {
            while (isActive) {
                // Re-checks the program on each pass, so deleting it, disabling it or changing its
                // trigger ends the loop after the current run.
                val p = _programs.value.find { it.id == id } ?: break
                if (!p.enabled || p.trigger != ProgramTrigger.PERIODIC) break
                executeSingleRun(id)
                // The interval is read again after the run so that edits take effect. For example,
                // 30 gives 30000 ms; a missing program falls back to 60. The delay starts when the
                // run ends, so the period is run time plus interval.
                val intervalMs = ((_programs.value.find { it.id == id }?.intervalSec) ?: 60).coerceAtLeast(10) * 1000L
                delay(intervalMs)
            }
        }
        activeJobs[id] = job
    }

    private suspend fun executeSingleRun(id: String, maxSteps: Int = 15) {
        val program = _programs.value.find { it.id == id } ?: return
        // Only the time of day is recorded; runs on different days look alike.
        val ts = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        updateProgramState(id) { it.copy(isRunning = true, lastRunAt = ts, lastOutput = "起動中...") }

        // With a Termux bootstrap present, programs run through an authenticated external CLI.
        val bootstrap = termuxBootstrap
        if (bootstrap != null) {
            val st = bootstrap.status.value
            // The selected CLI is preferred if it is authenticated; otherwise the first
            // authenticated one is used, and null leads to the setup message below.
            val cli = if (st.authenticatedClis.contains(st.selectedCli)) st.selectedCli else st.authenticatedClis.firstOrNull()
            if (st.linuxReady && cli != null) {
                // Builds, for example, "prog_sensor_c_" followed by six hex characters: the first
                // 8 characters of the id plus part of a random UUID.
                val runId = "prog_${id.take(8)}_${UUID.randomUUID().toString().replace("-", "").take(6)}"
                val run = ActiveCliRun(id, cli.displayName)
                // Registered before the CLI starts so that its earliest stream events find the
                // run.
                activeCliRuns[runId] = run
                updateProgramState(id) { it.copy(isRunning = true, lastRunAt = ts, lastOutput = "${cli.displayName} で実行中...") }
                try {
                    val memoryCtx = memoryStore.formatForSystemPrompt().trim()
                    val srcPrompt = buildString {
                        if (memoryCtx.isNotEmpty()) {
                            appendLine(memoryCtx)
                            appendLine()
                        }
                        appendLine("[Autonomous Program: ${program.name}]")
                        append(program.prompt)
                    }

                    val runRes = bootstrap.runCliChatTurn(cli, runId, srcPrompt, null)
                    // A failed start goes to the generic catch and is stored as an error output.
                    if (runRes.isFailure) throw runRes.exceptionOrNull() ?: IllegalStateException("Failed to start CLI")

                    // The run completes when onCliStreamEvent sees the done event.
                    val timeoutMs = 180000L
                    // Waits at most 180 s for onCliStreamEvent to complete the deferred; a run
                    // without a result by then is cancelled and ends as an error, so a periodic
                    // loop goes on.
                    val out = withTimeoutOrNull(timeoutMs) { run.deferred.await() }
                        ?: throw IllegalStateException("No result from ${cli.displayName} within ${timeoutMs / 1000} s").also { bootstrap.cancelCliChatTurn() }

                    updateProgramState(id) { it.copy(isRunning = false, lastRunAt = ts, lastOutput = out.ifBlank { "Completed." }) }
                } catch (e: CancellationException) {
                    // Removing the run on cancel stops late events from writing to it; rethrowing
                    // keeps coroutine cancellation working.
                    activeCliRuns.remove(runId)
                    updateProgramState(id) { it.copy(isRunning = false, lastOutput = "Cancelled.") }
                    throw e
                } catch (e: Exception) {
                    activeCliRuns.remove(runId)
                    updateProgramState(id) { it.copy(isRunning = false, lastOutput = "Error: ${e.message ?: e.javaClass.simpleName}", lastRunAt = ts) }
                }
                return
            }
            // A bootstrap manager is present but unusable, so the run ends with a setup message
            // and never falls back to the direct LLM path.
            updateProgramState(id) { it.copy(isRunning = false, lastRunAt = ts, lastOutput = "External CLI Harness が未設定です。Settings タブで CLI を導入＆サインインしてください。") }
            return
        }

        val log = StringBuilder()
        try {
            val baseSettings = settingsStore.settings.value
            // Memory is appended to the configured system prompt for this run only; the stored
            // settings are unchanged.
            val settings = baseSettings.copy(
                systemPrompt = baseSettings.systemPrompt + memoryStore.formatForSystemPrompt()
            )
            val history   = mutableListOf<ConversationMessage>(
                ConversationMessage.User("[Autonomous Program: ${program.name}]\n${program.prompt}")
            )
            var finalText = ""
            var step = 0

            // The post-increment allows at most maxSteps completions, 15 by default, even if the
            // model keeps asking for tools.
            while (step++ < maxSteps) {
                val resp = llmClient.complete(settings, history.toList(), toolRegistry.specs)
                history += ConversationMessage.Assistant(resp.text, resp.toolCalls)
                // Keeps the last non-blank reply, so a final turn that only calls tools does not
                // erase earlier text.
                if (resp.text.isNotBlank()) finalText = resp.text
                if (resp.toolCalls.isEmpty()) break

                // Tool calls run one after another, in the order the model returned them, and
                // their results go back as a single message.
                val results = resp.toolCalls.map { call ->
                    log.append("→ ${call.name}(${call.arguments.toString().take(80)})").append('\n')
                    toolRegistry.execute(call).also { res ->
                        log.append("← ${call.name}: ${res.text.take(120)}").append('\n')
                    }
                }
                history += ConversationMessage.ToolResults(results)
            }

            // Produces the same layout as formatRunOutput: text, "---", then the call log, capped
            // at 2000 characters.
            val output = buildString {
                if (finalText.isNotBlank()) appendLine(finalText)
                if (log.isNotEmpty()) {
                    appendLine("---")
                    append(log.toString().trim())
                }
            }.trim().take(2000)

            updateProgramState(id) { it.copy(isRunning = false, lastRunAt = ts, lastOutput = output.ifBlank { "Completed." }) }
        } catch (e: CancellationException) {
            updateProgramState(id) { it.copy(isRunning = false, lastOutput = "Cancelled.") }
            throw e
        } catch (e: Exception) {
            updateProgramState(id) { it.copy(isRunning = false, lastOutput = "Error: ${e.message ?: e.javaClass.simpleName}", lastRunAt = ts) }
        }
    }

    private fun updateProgramState(id: String, transform: (AgentProgram) -> AgentProgram) = synchronized(this) {
        // An unknown id leaves the list unchanged, but it is still saved. Updates, upserts and
        // deletes are made one at a time, so none overwrites another's change.
        val list = _programs.value.map { if (it.id == id) transform(it) else it }
        _programs.value = list
        save(list)
    }

    private fun load(): List<AgentProgram> {
        val raw = prefs.getString("programs_json", null)
        // A missing or blank value, as on first launch, gives the default programs.
        if (raw.isNullOrBlank()) return defaultPrograms()
        // Any parse failure replaces the whole stored list with the defaults; nothing is partly
        // recovered.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                AgentProgram(
                    id         = o.optString("id", java.util.UUID.randomUUID().toString().take(8)),
                    name       = o.optString("name", "Untitled"),
                    prompt     = o.optString("prompt", ""),
                    trigger    = ProgramTrigger.fromId(o.optString("trigger")),
                    intervalSec= o.optInt("intervalSec", 60),
                    enabled    = o.optBoolean("enabled", false),
                    lastRunAt  = o.optString("lastRunAt", ""),
                    lastOutput = o.optString("lastOutput", ""),
                )
            }
        }.getOrElse { defaultPrograms() }
    }

    /**
     * isRunning is not written, so a flag left set is not restored by load.
     */
    private fun save(list: List<AgentProgram>) {
        val arr = JSONArray()
        list.forEach { p ->
            arr.put(JSONObject().apply {
                put("id", p.id); put("name", p.name); put("prompt", p.prompt)
                put("trigger", p.trigger.id); put("intervalSec", p.intervalSec)
                put("enabled", p.enabled); put("lastRunAt", p.lastRunAt)
                put("lastOutput", p.lastOutput)
            })
        }
        // apply() writes in the background, and the flow already holds the new list.
        prefs.edit().putString("programs_json", arr.toString()).apply()
    }

    /**
     * The seed list has a manual program and a periodic one that is disabled, so the init block
     * starts no loop on a fresh install.
     */
    private fun defaultPrograms() = listOf(
        AgentProgram(
            id      = "sensor_check",
            name    = "周囲環境スキャン（カメラ＋センサー）",
            prompt  = "背面カメラで写真を1枚撮り、照度・加速度・気圧センサーを読んで、" +
                      "今の周囲の状況を簡潔に日本語で報告してください。",
            trigger = ProgramTrigger.MANUAL,
            intervalSec = 60,
        ),
        AgentProgram(
            id      = "m5_monitor",
            name    = "M5Stack 通知ミラー（60秒ループ）",
            prompt  = "最新の通知を確認し、USB接続されたM5StackがあればMicroPython経由で最新通知のタイトルを出力してください。" +
                      "M5Stackが未接続ならそのまま終了してください。",
            trigger = ProgramTrigger.PERIODIC,
            intervalSec = 60,
            enabled = false,
        ),
    )
}
