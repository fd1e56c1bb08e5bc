/*
 * Runs a chat agent's conversation turns and keeps them as stored sessions the user can switch
 * between. A message enters through sendUserMessage and goes to dispatchUserMessageInternal. That
 * method records it in history and in the visible chat entries. It then either hands the turn to
 * an external CLI through TermuxBootstrapManager, or starts a coroutine loop that alternates
 * llmClient.complete with toolRegistry.execute until a reply has no tool calls. An external CLI
 * run reports back later as JSON events to onCliStreamEvent and onMcpToolExecuted. history,
 * cliSessionIds and the StateFlows are shared by all of these paths, and persistActiveSession
 * writes them through SessionStore after each change.
 */
package jp.dordenex.methings.agent

import java.util.Collections
import java.util.UUID
import java.util.concurrent.CancellationException
import jp.dordenex.methings.service.CliHarness
import jp.dordenex.methings.service.TermuxBootstrapManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * termuxBootstrap is optional; when it is null, every triggering message runs on the built-in LLM
 * loop instead of an external CLI.
 */
class AgentRunner(
    private val settingsStore: SettingsStore,
    private val llmClient: LlmClient,
    private val toolRegistry: ToolRegistry,
    private val sessionStore: SessionStore,
    private val memoryStore: MemoryStore,
    private val termuxBootstrap: TermuxBootstrapManager? = null,
) {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope, so later runs,
     * compactions and hardware stops can still launch; Dispatchers.IO hosts the blocking store,
     * network and hardware calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the built-in loop or a manual compaction job, so cancel() can stop it; external CLI
     * runs are tracked by activeRunId instead.
     */
    private var activeJob: Job? = null
    /**
     * The LLM-facing messages, kept apart from the visible chat entries: they hold the full prompt
     * with attached file text, tool calls and tool results, and compaction may replace their older
     * part with one summary message.
     */
    private val history: MutableList<ConversationMessage> = Collections.synchronizedList(mutableListOf())
    // Per-harness CLI session/thread ids for native resume across turns.
    private val cliSessionIds = mutableMapOf<String, String>()
    // Guards the active CLI run state below, including the entry collecting streamed assistant text.
    private val streamLock = Any()
    /**
     * Id of the external CLI run in progress; null means none, and onCliStreamEvent drops any
     * event whose run id is not this one.
     */
    private var activeRunId: String? = null
    /**
     * Set once the current CLI run has shown assistant text, so a later final result is not shown
     * a second time and a non-zero exit code is not reported over a real answer.
     */
    private var activeRunEmittedAssistant = false
    /**
     * Sender name put on assistant entries of the current CLI run; it is set from the chosen
     * harness when the run starts.
     */
    private var activeRunSenderLabel = "Assistant"
    /**
     * Id of the entry that streamed text deltas extend; every other entry added during a run
     * resets it to null, so the next delta opens a new bubble below it.
     */
    private var activeStreamEntryId: Long? = null
    // Wake-all signal for @mention waiters.
    private val mentionLock = Object()

    // === Multi-session state ===
    private val _sessions = MutableStateFlow<List<ChatSessionSummary>>(emptyList())
    /**
     * Summaries of all stored sessions, re-read from SessionStore after each save, switch, delete
     * and import.
     */
    val sessions: StateFlow<List<ChatSessionSummary>> = _sessions.asStateFlow()

    private val _activeSessionId = MutableStateFlow("")
    /**
     * Id that history and entries belong to; persistActiveSession writes nothing while it is
     * blank.
     */
    val activeSessionId: StateFlow<String> = _activeSessionId.asStateFlow()

    private val _activeSessionTitle = MutableStateFlow("New Chat")
    /**
     * The literal "New Chat" marks a title not set yet; dispatchUserMessageInternal replaces it
     * from the first message while the log is still empty.
     */
    val activeSessionTitle: StateFlow<String> = _activeSessionTitle.asStateFlow()

    private val _chatEntries = MutableStateFlow<List<ChatEntry>>(emptyList())
    /**
     * Visible chat log; it is always replaced by a new list rather than mutated, so collectors
     * receive each change.
     */
    val chatEntries: StateFlow<List<ChatEntry>> = _chatEntries.asStateFlow()

    private val _isRunning = MutableStateFlow(false)
    /**
     * True during the built-in loop, a manual compaction, or an external CLI run; sendUserMessage
     * drops or interrupts triggering messages based on it.
     */
    val isRunning: StateFlow<Boolean> = _isRunning.asStateFlow()

    private val _statusText = MutableStateFlow("Idle")
    val statusText: StateFlow<String> = _statusText.asStateFlow()

    /**
     * Loads a session during construction, so the flows already hold a session's id, title and
     * entries when the constructor returns.
     */
    init {
        restoreOrInitSession()
    }

    // === Session lifecycle ===

    private fun restoreOrInitSession() {
        // The session chosen is the remembered last active one, else the first summary in store
        // order, else a new empty session.
        val lastId = sessionStore.getLastActiveSessionId()
        val summaries = sessionStore.listSummaries()
        val sessionToLoad = when {
            // If the remembered id no longer loads, this yields null and a new session is created;
            // the stored summaries are not tried as a fallback.
            lastId != null -> sessionStore.loadSession(lastId)
            summaries.isNotEmpty() -> sessionStore.loadSession(summaries.first().id)
            else -> null
        }
        if (sessionToLoad != null) {
            applySession(sessionToLoad)
        } else {
            val new = ChatSessionData()
            sessionStore.saveSession(new)
            applySession(new)
        }
        refreshSessionList()
    }

    /**
     * Makes the session active. It replaces history and the per-harness resume ids, publishes id,
     * title and entries, and records the id so restoreOrInitSession picks it next time. It does
     * not cancel a run, so callers that switch sessions call cancel() first.
     */
    private fun applySession(session: ChatSessionData) {
        history.clear()
        history.addAll(session.messages)
        cliSessionIds.clear()
        cliSessionIds.putAll(session.cliSessionIds)
        _activeSessionId.value = session.id
        _activeSessionTitle.value = session.title
        _chatEntries.value = session.entries
        sessionStore.setLastActiveSessionId(session.id)
    }

    /**
     * Saves the active state under its id with images thinned: the 2 newest in messages and the 8
     * newest in entries. For example, with 10 image entries, the 2 oldest lose their image data
     * but keep their text.
     */
    private fun persistActiveSession() {
        val id = _activeSessionId.value
        if (id.isBlank()) return
        val trimmedMessages = trimImagesInMessages(history.toList(), maxImages = 2)
        val trimmedEntries = trimImagesInEntries(_chatEntries.value, maxImages = 8)
        val data = ChatSessionData(
            id = id,
            title = _activeSessionTitle.value,
            updatedAtMs = System.currentTimeMillis(),
            entries = trimmedEntries,
            messages = trimmedMessages,
            cliSessionIds = cliSessionIds.toMap(),
        )
        sessionStore.saveSession(data)
        refreshSessionList()
    }

    /**
     * Re-reads the list after each change, so the sessions flow matches the store's order and
     * contents.
     */
    private fun refreshSessionList() {
        _sessions.value = sessionStore.listSummaries()
    }

    /**
     * Cancels first, which clears the CLI run id, so events still arriving from the old run are
     * ignored once the new session is active.
     */
    fun newSession() {
        cancel()
        val new = ChatSessionData()
        sessionStore.saveSession(new)
        applySession(new)
        refreshSessionList()
    }

    /**
     * Picking the active id again does nothing and does not cancel. If the id fails to load, the
     * current run has already been cancelled but the current session stays active.
     */
    fun switchSession(id: String) {
        if (id == _activeSessionId.value) return
        cancel()
        val loaded = sessionStore.loadSession(id) ?: return
        applySession(loaded)
        refreshSessionList()
    }

    /**
     * Deleting the active session cancels its run and activates the first remaining summary, or a
     * newly saved empty session when none remain. Deleting any other session only refreshes the
     * list.
     */
    fun deleteSession(id: String) {
        val isActive = id == _activeSessionId.value
        if (isActive) cancel()
        sessionStore.deleteSession(id)
        val remaining = sessionStore.listSummaries()
        if (isActive) {
            val next = remaining.firstOrNull()?.let { sessionStore.loadSession(it.id) }
                ?: ChatSessionData().also { sessionStore.saveSession(it) }
            applySession(next)
        }
        refreshSessionList()
    }

    /**
     * Saves the active session before export, so its export includes entries added since the last
     * save, with images thinned the same way.
     */
    fun exportSessionJson(id: String = _activeSessionId.value): String? {
        if (id == _activeSessionId.value) persistActiveSession()
        return sessionStore.exportSessionJson(id)
    }

    /**
     * Any exception from cancelling, parsing or applying is returned in the Result instead of
     * thrown. Cancelling happens before parsing, so a failed import still stops the current run.
     */
    fun importSessionJson(jsonText: String): Result<ChatSessionData> {
        return runCatching {
            cancel()
            val session = sessionStore.importSessionJson(jsonText)
            applySession(session)
            refreshSessionList()
            session
        }
    }

    // === Main conversation turn execution ===

    fun sendUserMessage(
        prompt: String,
        attachment: PendingAttachment? = null,
        maxSteps: Int = 60,
        sender: String = "@user",
        triggerCli: Boolean? = null,
        interrupt: Boolean = false,
        captureNow: Boolean = false,
    ) {
        val trimmed = prompt.trim()
        // Empty text with no attachment is dropped, unless captureNow asks for a camera snapshot
        // that will supply the content.
        if (trimmed.isEmpty() && attachment == null && !captureNow) return
        // A blank sender falls back to @user.
        val senderId = sender.trim().ifEmpty { "@user" }

        val lowerPrompt = trimmed.lowercase()
        // A prompt starting with @dev, @pc or @ext is treated as addressed to that side unless it
        // also names a harness or @all. For example, "@pc ping" counts, while "@pc tell @all" does
        // not.
        val targetsDev = (lowerPrompt.startsWith("@dev") || lowerPrompt.startsWith("@pc") || lowerPrompt.startsWith("@ext")) &&
            !lowerPrompt.contains("@agy") && !lowerPrompt.contains("@claude") && !lowerPrompt.contains("@codex") && !lowerPrompt.contains("@all")

        // An explicit triggerCli wins; otherwise only messages not addressed to that side start a
        // run.
        val effectiveTriggerCli = triggerCli ?: !targetsDev

        // By operator precedence this is (triggering && running && interrupt) || captureNow, so a
        // capture request always takes the asynchronous path, even when idle or not triggering.
        val needsPreAction = effectiveTriggerCli && _isRunning.value && interrupt || captureNow
        if (needsPreAction) {
            // Runs in the scope because stopping hardware, capturing and cancelling may block. The
            // message is therefore dispatched after sendUserMessage has already returned.
            scope.launch {
                // Reads the running flag again inside the coroutine, because the run may have
                // ended between the check above and this launch.
                val hadActiveRun = _isRunning.value
                // As on the synchronous path, a triggering message without interrupt is ignored
                // while a run is active.
                if (effectiveTriggerCli && hadActiveRun && !interrupt) return@launch
                if (hadActiveRun && interrupt) {
                    // Stops hardware before the snapshot, passing false where cancel() passes
                    // stopSlam; the cancel below also keeps SLAM, so the snapshot that follows can
                    // still use it.
                    toolRegistry.emergencyStopHardware(false)
                }
                // A snapshot is taken when explicitly asked for, or on an interrupt that has no
                // attachment while SLAM is running. A failed capture becomes null instead of
                // aborting the message.
                val snap = if (captureNow || (hadActiveRun && interrupt && attachment == null && toolRegistry.arCoreSlam.isRunning())) {
                    runCatching { toolRegistry.captureInstantSnapshot("user_now") }.getOrNull()
                } else {
                    null
                }
                if (hadActiveRun && interrupt) {
                    // Silent, so no stop notice is logged; the interrupting message itself carries
                    // the interruption note through the interrupt flag. The cancelled loop is awaited,
                    // so its finally cannot reset the running flag of the run started below.
                    val interrupted = activeJob
                    cancel(stopSlam = false, silent = true)
                    interrupted?.join()
                }
                // A given attachment wins over the snapshot. The snapshot is wrapped as a JPEG
                // attachment named after its keyframe id, or "view" when it has none, giving for
                // example now_view.jpg.
                val finalAttachment = attachment ?: snap?.let {
                    PendingAttachment(
                        name = "now_${it.keyframeId ?: "view"}.jpg",
                        mimeType = "image/jpeg",
                        imageBase64Jpeg = it.base64Jpeg,
                    )
                }
                // A capture without text gets a fixed Japanese prompt so the turn has something to
                // answer; other empty prompts stay empty.
                val effectivePrompt = if (trimmed.isEmpty()) {
                    if (captureNow) {
                        "今カメラに映っているこれだよ！確認してください。"
                    } else {
                        ""
                    }
                } else {
                    trimmed
                }
                dispatchUserMessageInternal(
                    trimmed = effectivePrompt,
                    attachment = finalAttachment,
                    maxSteps = maxSteps,
                    senderId = senderId,
                    effectiveTriggerCli = effectiveTriggerCli,
                    snap = snap,
                    interrupt = hadActiveRun && interrupt
                )
            }
            return
        }

        // Ignore triggering messages while a run is active.
        if (effectiveTriggerCli && _isRunning.value) {
            return
        }

        // Synchronous path: non-triggering messages are stored even during a run, and triggering
        // ones reach here only when no run is active.
        dispatchUserMessageInternal(
            trimmed = trimmed,
            attachment = attachment,
            maxSteps = maxSteps,
            senderId = senderId,
            effectiveTriggerCli = effectiveTriggerCli,
            snap = null,
            interrupt = false
        )
    }

    /**
     * Records one user message and, if effectiveTriggerCli is set, starts its turn. It builds
     * llmText for history and the CLI, with interrupt and snapshot notes and the whole attached
     * file. It builds displayText for the log, with the file cut to 4000 characters. The turn then
     * goes to the external CLI when termuxBootstrap exists, and otherwise to the built-in loop.
     */
    private fun dispatchUserMessageInternal(
        trimmed: String,
        attachment: PendingAttachment?,
        maxSteps: Int,
        senderId: String,
        effectiveTriggerCli: Boolean,
        snap: ToolRegistry.InstantSnapshot?,
        interrupt: Boolean
    ) {
        val lowerPrompt = trimmed.lowercase()

        val imageBase64 = attachment?.imageBase64Jpeg
        val textContent = attachment?.textContent

        // Auto-title the session from the first user message (or attachment name)
        if (_activeSessionTitle.value == "New Chat" && _chatEntries.value.isEmpty()) {
            val titleSource = trimmed.ifBlank { attachment?.name ?: "New Chat" }
            // Newlines become spaces and the title is cut to 32 characters; a blank prompt uses
            // the attachment name, for example "notes.txt".
            _activeSessionTitle.value = titleSource.replace("\n", " ").take(32)
        }

        val llmText = buildString {
            // Fixed Japanese lines tell the model about the interrupt and about the auto-captured
            // frame, with its pose summary and saved path.
            if (interrupt) {
                append("[ユーザー割り込み指示 — モーターと実行中スクリプトを即時停止しました]\n")
            }
            if (snap != null) {
                append("[発話瞬間のカメラ映像を自動撮影しました: ${snap.poseSummary}]\n")
                append("(この画像は attachment_get または saved_path=${snap.savedPath} で確認できます)\n")
            }
            if (trimmed.isNotEmpty()) append(trimmed)
            // A text attachment is appended as a fenced block tagged with its lowercased
            // extension. For example, "log.TXT" gives txt, and a name without a dot gives an empty
            // tag.
            if (attachment != null && textContent != null) {
                if (isNotEmpty()) append("\n\n")
                val ext = attachment.name.substringAfterLast('.', "").lowercase()
                append("Attached file `${attachment.name}`:\n")
                append("```$ext\n")
                append(textContent)
                if (!textContent.endsWith("\n")) append("\n")
                append("```")
            } else if (trimmed.isEmpty() && attachment?.imageBase64Jpeg != null) {
                append("Attached image: ${attachment.name}")
            }
        }

        val displayText = buildString {
            if (trimmed.isNotEmpty()) append(trimmed)
            if (attachment != null && textContent != null) {
                if (isNotEmpty()) append("\n\n")
                val ext = attachment.name.substringAfterLast('.', "").lowercase()
                append("```$ext\n")
                // The preview is cut to 4000 characters and marked as cut; the model still
                // receives the whole file through llmText.
                append(textContent.take(4000))
                if (textContent.length > 4000) append("\n... (truncated preview)")
                if (!textContent.endsWith("\n")) append("\n")
                append("```")
            }
        }

        // The attachment is also given to the tool registry, as the reference image or else as the
        // latest attachment text, so tools can reach it.
        if (imageBase64 != null && attachment != null) {
            toolRegistry.setReferenceImage(imageBase64, attachment.name)
        } else if (attachment != null && textContent != null) {
            toolRegistry.setLatestAttachmentText(textContent, attachment.name)
        }

        // The full image goes into history here; images are thinned only when a window is built or
        // the session is saved.
        history.add(ConversationMessage.User(llmText, imageBase64Jpeg = imageBase64))
        // Snapshot pose fields are copied onto the entry so the photo can be tagged with position
        // and heading; they are null for ordinary attachments.
        appendEntry(
            ChatEntry(
                role = ChatRole.USER,
                sender = senderId,
                text = displayText,
                imageBase64Jpeg = imageBase64,
                attachmentName = attachment?.name,
                slamX = snap?.x,
                slamY = snap?.y,
                slamYawDeg = snap?.yawDeg,
                slamKeyframeId = snap?.keyframeId,
            )
        )
        // Saved and announced before any run starts, so the message is kept and mention waiters
        // see it even if the run then fails.
        persistActiveSession()
        // Wake @mention waiters so they see the new entry.
        notifyMentionWaiters()

        if (!effectiveTriggerCli) {
            return // Store the message only; start no run
        }

        // External Termux CLI Harness intercept
        val bootstrap = termuxBootstrap
        // With a bootstrap manager present, every triggering turn goes to an external CLI, and the
        // built-in loop below never runs.
        if (bootstrap != null) {
            val statusVal = bootstrap.status.value
            // A harness mention counts only if that CLI is authenticated; the checks run in this
            // order, so the first listed match wins.
            val explicitCli = when {
                lowerPrompt.contains("@agy") && statusVal.authenticatedClis.contains(CliHarness.ANTIGRAVITY) -> CliHarness.ANTIGRAVITY
                lowerPrompt.contains("@claude") && statusVal.authenticatedClis.contains(CliHarness.CLAUDE) -> CliHarness.CLAUDE
                lowerPrompt.contains("@codex") && statusVal.authenticatedClis.contains(CliHarness.CODEX) -> CliHarness.CODEX
                else -> null
            }
            // Fallback order: the selected CLI if authenticated, then any authenticated CLI, then
            // the selected CLI if only installed, then any installed CLI. The result is null when
            // none is installed.
            val targetCli = explicitCli ?: when {
                statusVal.authenticatedClis.contains(statusVal.selectedCli) -> statusVal.selectedCli
                statusVal.authenticatedClis.isNotEmpty() -> statusVal.authenticatedClis.first()
                statusVal.installedClis.contains(statusVal.selectedCli) -> statusVal.selectedCli
                statusVal.installedClis.isNotEmpty() -> statusVal.installedClis.first()
                else -> null
            }

            // Without a ready Linux environment or any CLI, an error entry asks the user to set up
            // a harness in Settings, and no run starts.
            if (!statusVal.linuxReady || targetCli == null) {
                appendEntry(
                    ChatEntry(
                        role = ChatRole.ERROR,
                        title = "External CLI Harness 未設定",
                        text = "Settings タブで External CLI Harness（Antigravity / Claude Code / Codex）を導入＆サインインしてください。"
                    )
                )
                persistActiveSession()
                return
            }

            if (targetCli != statusVal.selectedCli) {
                // Makes the chosen harness the selected one, so a one-off mention also changes the
                // default for later messages.
                bootstrap.selectActiveCli(targetCli)
            }

            // A 12-character hex run id taken from a random UUID without its dashes; streamed
            // events carry it back to onCliStreamEvent.
            val runId = UUID.randomUUID().toString().replace("-", "").take(12)
            // Run state is reset under streamLock because stream events may come from another
            // thread as soon as the run is launched.
            synchronized(streamLock) {
                activeRunId = runId
                activeStreamEntryId = null
                activeRunEmittedAssistant = false
                activeRunSenderLabel = when (targetCli) {
                    CliHarness.ANTIGRAVITY -> "Antigravity"
                    CliHarness.CLAUDE -> "Claude"
                    CliHarness.CODEX -> "Codex"
                }
            }
            _isRunning.value = true
            _statusText.value = "${targetCli.displayName} 実行中..."

            // A stored id for this harness lets the CLI resume its own session. Memory text is
            // prepended only on a turn without one, since a resumed session has already seen it.
            val priorSessionId = cliSessionIds[targetCli.id]
            // Tags the input with who wrote it, for example "[From: @user]" followed by the
            // message.
            val taggedInput = "[From: $senderId]\n$llmText"

            val promptForCli = if (priorSessionId.isNullOrBlank()) {
                val memText = memoryStore.formatForSystemPrompt().trim()
                val memPrefix = if (memText.isNotEmpty()) "$memText\n\n" else ""
                "$memPrefix$taggedInput"
            } else {
                taggedInput
            }

            // Only the launch outcome is checked here. Output and completion arrive later through
            // onCliStreamEvent, whose done packet clears the run and the running flag.
            val result = bootstrap.runCliChatTurn(
                harness = targetCli,
                runId = runId,
                userText = promptForCli,
                priorSessionId = priorSessionId,
                imageAssetName = attachment?.name,
                imageBase64Jpeg = imageBase64,
                textContent = textContent,
            )

            // On a launch failure, the run id and running flag are cleared here and the error is
            // logged with a Japanese fallback text.
            if (result.isFailure) {
                synchronized(streamLock) {
                    activeRunId = null
                    activeStreamEntryId = null
                }
                _isRunning.value = false
                _statusText.value = "Idle"
                appendEntry(
                    ChatEntry(
                        role = ChatRole.ERROR,
                        title = "${targetCli.displayName} 起動エラー",
                        text = result.exceptionOrNull()?.message ?: "Termux の実行に失敗しました",
                    )
                )
                persistActiveSession()
            }
            return // Return early to block device's own LLM completions
        }

        // Default generic agent runner loop
        activeJob = scope.launch {
            _isRunning.value = true
            _statusText.value = "Thinking..."
            // autoNudges counts auto-continue prompts and is capped at 10 per run; each nudge also
            // uses up a step.
            var step = 0
            var autoNudges = 0
            var finished = false
            try {
                while (step < maxSteps) {
                    step++
                    _statusText.value = "Thinking (step $step)..."
                    // Settings are read again each step, so a change made during a run applies
                    // from the next step.
                    val settings = settingsStore.settings.value
                    // Auto-compact when the live history grows past the budget.
                    if (history.size >= AUTO_COMPACT_THRESHOLD) {
                        _statusText.value = "Compacting context..."
                        // A failed compaction is swallowed, and the step continues with the
                        // uncompacted history.
                        runCatching { performCompaction(settings, keepTail = COMPACT_KEEP_TAIL) }
                    }
                    // In autonomous mode, a fixed policy block is appended to the system prompt,
                    // telling the model to keep calling tools instead of stopping for
                    // confirmation.
                    val autonomousRule = if (settings.autonomousMode) {
                        """
[Autonomous Execution Policy]
- Execute multi-step tasks continuously from start to finish without stopping to ask the user for confirmation or intermediate check-ins.
- NEVER end your turn with a progress update or future-intent statement (e.g. "引き続き探します！", "接近させます！", "次に○○します", "Would you like me to continue?") without calling the next tool in the SAME turn.
- If the user's goal is NOT yet achieved, you MUST emit the next tool call(s) immediately instead of replying with text only.
- Once `serial_open` succeeds, KEEP the serial port open across steps. Do NOT call `serial_close` until the entire goal is completely finished.
- [Visual & OCR Grounding] Every `camera_capture` automatically runs on-device OCR on the full-resolution frame and returns `ocr_texts` (`text`, `cx`, `cy`, `w`, `zone`: left/center/right). When searching for a labeled target (e.g., a box with a specific number/text), NEVER guess or hallucinate that you found it unless it is verified in `ocr_texts` or clearly legible via `camera_crop`. Use `zone`/`cx` (target ~0.5) to steer left/right and `w` (bounding box width) to judge distance before declaring arrival.
- [Program-First Habit (`run_script` — QuickJS ES2023+)] Whenever a task involves repeated scanning, visual servoing, motor control loops, sensor monitoring, or multi-step conditional logic, DO NOT grind one slow LLM turn per step. Instead, write a concise async JavaScript control program and run it via `run_script`!
  - `ask_ai(prompt, true)` is **async** (returns a Promise and automatically uses the fast vision model) and snapshots the latest photo immediately: **pipeline recognition while turning/moving** (`const p = ask_ai("...", true); tool("serial_write", ...); await sleep(400); const ans = await p;`) so you never waste time idling!
  - For a 360-degree room scan, capture 6-8 frames quickly (`saved_path`), combine them with `tool("camera_stitch", { paths })` into one labeled `#1..#8` contact sheet, and inspect all directions in ONE `await ask_ai("Which tile #1..#8 shows the target or open path?", true)` call!
  - [Real-Time Non-AI ARCore 6-DoF SLAM (`ar_slam_*`) + 2D Occupancy Map (`slam_*`)] For room exploration, start `ar_slam_start({reset_map: true})` (remember to call `ar_slam_stop()` in `finally`!). While active, ARCore runs continuous 20fps Visual-Inertial SLAM + Depth/PointCloud obstacle sensing + 50-100Hz IMU virtual bumper (`TYPE_LINEAR_ACCELERATION` + `TYPE_GYROSCOPE`), automatically updating the 2D `slam_*` map (rendered live on screen!) with true metric `(x, y, yaw)` and making `camera_capture` ~20x faster (~40ms)! Poll `ar_slam_state()` (<5ms) to check `tipped_over` (stop immediately!), `bump_detected` / `bump_side` (physical impact shock -> immediately reverse & dodge away from `bump_side`!), `speed_mps` (silent stall < 0.04 m/s while commanding forward -> reverse & turn!), and `clearance.center_m / left_m / right_m` (avoid obstacles BEFORE colliding!).
  - [Sensorimotor Self-Calibration] NEVER blindly assume motor wiring or phone mounting orientation! At the start of a driving mission, pulse a forward candidate (~300ms) and check `forward_dot = (dx * sin(yaw) + dy * cos(yaw))` from `ar_slam_state()` to empirically determine which pattern is FWD vs REV, and pulse a turn candidate (~220ms) and check `delta_yaw` to determine RIGHT vs LEFT and measure `deg_per_ms` on the current floor. Scale forward drive duration proportionally to `clearance.center_m` and prefer gentle PWM soft-start ramps (`duty_u16` 38000->65535 over ~60ms). Use `slam_next_frontier()` to pick unexplored directions, `slam_map()` to show the 2D room map, and `ask_ai(prompt, true, true)` to compare `[TARGET REFERENCE]` vs `[LIVE CAMERA]` side-by-side!
- Only pause to ask the user for truly irreversible or external-impact actions (purchases, deleting important data, messaging other people) or when required info cannot be observed on the device."""
                    } else ""
                    // The system prompt is rebuilt every step: the base prompt, then the optional
                    // policy, then the current memory text.
                    val effectiveSettings = settings.copy(
                        systemPrompt = settings.systemPrompt + autonomousRule + memoryStore.formatForSystemPrompt()
                    )
                    // The request holds at most about 180 messages and 2 images, aligned so that
                    // tool calls stay next to their results.
                    val requestMessages = buildLlmWindow(
                        allMessages = history.toList(),
                        maxMessages = 180,
                        maxImages = 2,
                    )
                    val response = llmClient.complete(
                        settings = effectiveSettings,
                        messages = requestMessages,
                        tools = toolRegistry.specs,
                    )

                    // The assistant turn goes into history before its tools run, so the
                    // ToolResults added after it sit directly behind it, as sanitizeForApi
                    // requires.
                    val assistantTurn = ConversationMessage.Assistant(text = response.text, toolCalls = response.toolCalls)
                    history.add(assistantTurn)

                    // Replies that only call tools add no assistant bubble.
                    if (response.text.isNotBlank()) {
                        appendEntry(ChatEntry(role = ChatRole.ASSISTANT, text = response.text))
                    }
                    persistActiveSession()

                    if (response.toolCalls.isEmpty()) {
                        if (settings.autonomousMode && autoNudges < 10 && looksLikePrematureCheckIn(response.text)) {
                            autoNudges += 1
                            _statusText.value = "Continuing autonomously ($autoNudges)..."
                            history.add(
                                ConversationMessage.User(
                                    "[Auto-Continue] Do not stop with a status update or ask for confirmation. " +
                                        "Keep the serial port open if needed and immediately call the next tool(s) to continue working toward the goal."
                                )
                            )
                            continue
                        }
                        finished = true
                        break
                    }

                    val results = mutableListOf<ToolResult>()
                    // Tool calls run one by one in the model's order. Each gets a request entry
                    // and a result entry; the result text is cut to 1200 characters in the log but
                    // kept whole in history.
                    for (call in response.toolCalls) {
                        _statusText.value = "Running ${call.name}..."
                        appendEntry(
                            ChatEntry(
                                role = ChatRole.TOOL,
                                title = "→ ${call.name}",
                                text = call.arguments.toString(),
                            )
                        )
                        val result = toolRegistry.execute(call)
                        results.add(result)
                        appendEntry(
                            ChatEntry(
                                role = if (result.isError) ChatRole.ERROR else ChatRole.TOOL,
                                title = "← ${call.name}${if (result.imageBase64Jpeg != null) " [+image]" else ""}",
                                text = result.text.take(1200),
                                imageBase64Jpeg = result.imageBase64Jpeg,
                            )
                        )
                    }

                    // All results of this step go into one ToolResults message, directly after the
                    // assistant turn that asked for them, even if a user message was stored meanwhile.
                    synchronized(history) {
                        history.add(history.indexOfLast { it === assistantTurn } + 1, ConversationMessage.ToolResults(results = results))
                    }
                    persistActiveSession()
                }

                // Adds a note when the steps ran out before the model's final reply.
                if (!finished && step >= maxSteps) {
                    appendEntry(
                        ChatEntry(
                            role = ChatRole.ERROR,
                            text = "Stopped after reaching max steps ($maxSteps).",
                        )
                    )
                    persistActiveSession()
                }
            } catch (e: CancellationException) {
                appendEntry(ChatEntry(role = ChatRole.ERROR, text = "Cancelled."))
                persistActiveSession()
                throw e
            } catch (e: Exception) {
                appendEntry(ChatEntry(role = ChatRole.ERROR, text = e.message ?: e.javaClass.simpleName))
                persistActiveSession()
            } finally {
                _isRunning.value = false
                _statusText.value = "Idle"
            }
        }
    }

    /**
     * Stops whatever is running. With an active CLI run, it cancels the subprocess, starts an
     * emergency hardware stop, resets the status and, unless silent, logs a stop notice. With no
     * CLI run, a non-silent cancel still stops hardware. The built-in job is cancelled in every
     * case.
     */
    fun cancel(stopSlam: Boolean = true, silent: Boolean = false) {
        // The run id is set to null under streamLock, so events already in flight find no active
        // run and are dropped.
        val hadActiveRun = synchronized(streamLock) {
            val hadRun = activeRunId != null
            activeRunId = null
            activeStreamEntryId = null
            hadRun
        }
        if (hadActiveRun) {
            // Cancel any running external subprocess
            termuxBootstrap?.cancelCliChatTurn()
            // The hardware stop is launched rather than awaited, so cancel() returns without
            // waiting for it.
            scope.launch {
                toolRegistry.emergencyStopHardware(stopSlam)
            }
            _isRunning.value = false
            _statusText.value = "Idle"
            if (!silent) {
                val msg = "停止しました（スクリプト・SLAM・モーター緊急停止）。"
                appendEntry(ChatEntry(role = ChatRole.ERROR, text = msg))
            }
            persistActiveSession()
        } else if (!silent) {
            // Even if agent is idle, do a safety hardware shut down when cancel is invoked
            scope.launch {
                toolRegistry.emergencyStopHardware(stopSlam)
            }
        }
        // Job cancellation is cooperative: the loop reacts at its next suspension point, logging
        // "Cancelled." and resetting its flags in finally.
        activeJob?.cancel()
        activeJob = null
    }

    // === Termux CLI streaming event intake ===

    fun onCliStreamEvent(runId: String, cliId: String, json: JSONObject) {
        synchronized(streamLock) {
            // Ignore events that don't belong to the active run
            if (activeRunId == null || runId != activeRunId) return
            // Harness ids with no matching entry are shown as given.
            val harnessDisplay = CliHarness.entries.find { it.id == cliId }?.displayName ?: cliId

            // Final packet from the relay script: the run has finished
            if (json.optBoolean("_methings_done", false)) {
                val rc = json.optInt("rc", 0)
                val stderrTail = json.optString("stderr_tail", "").trim()
                // A non-zero exit code is shown only when the run produced no assistant text. It
                // uses the stderr tail, or a Japanese message with the code, for example rc=2 with
                // empty stderr.
                if (rc != 0 && !activeRunEmittedAssistant) {
                    val errorText = if (stderrTail.isEmpty()) "CLI がエラー終了しました (exit code $rc)" else stderrTail
                    appendEntry(
                        ChatEntry(
                            role = ChatRole.ERROR,
                            title = "$harnessDisplay エラー (rc=$rc)",
                            text = errorText
                        )
                    )
                }
                // Ends the run and wakes mention waiters, since the CLI's reply may be what they
                // are waiting for.
                activeRunId = null
                activeStreamEntryId = null
                _isRunning.value = false
                _statusText.value = "Idle"
                persistActiveSession()
                notifyMentionWaiters()
                return
            }

            // Dual-format ingestion:
            // 1. Compatibility mode: uses `json.event` and `step_update`.
            val compEvt = json.optString("event", "")
            if (compEvt.isNotEmpty()) {
                // The conversation id may sit at the top level, under result, or under
                // step_update; the first non-empty one wins.
                val convId = json.optString("conversation_id", "").trim().ifEmpty {
                    json.optJSONObject("result")?.optString("conversation_id", "")?.trim() ?: ""
                }.ifEmpty {
                    json.optJSONObject("step_update")?.optString("conversation_id", "")?.trim() ?: ""
                }
                if (convId.isNotEmpty()) cliSessionIds[cliId] = convId

                when (compEvt) {
                    "init" -> _statusText.value = "$harnessDisplay 思考中..."
                    "step_update" -> {
                        // A step_update packet without its object is ignored.
                        val update = json.optJSONObject("step_update") ?: return
                        val stepType = update.optString("step_type", "")
                        val textDelta = update.optString("text_delta", "")

                        // Assistant answer streaming character tokens
                        if (stepType == "agent_response" && textDelta.isNotEmpty()) {
                            appendStreamingAssistantDelta(textDelta)
                            return
                        }

                        // Other step types, except the user's own input, update the status with
                        // the tool name, falling back to the step type.
                        if (stepType.isNotEmpty() && stepType != "user_input" && stepType != "agent_response") {
                            val toolName = update.optString("tool_name", "").ifEmpty { stepType }
                            _statusText.value = "$harnessDisplay: $toolName"

                            // system_message and call_mcp_tool steps never produce a completion
                            // entry here, even when their state is DONE.
                            val isChatOrYield = toolName == "system_message" || toolName == "call_mcp_tool"
                            val isDone = update.optString("state", "") == "DONE" && !isChatOrYield
                            // A finished step closes the streaming bubble and logs the summary,
                            // else the output, cut to 280 characters; when both are empty, a fixed
                            // Japanese word is logged.
                            if (isDone) {
                                activeStreamEntryId = null
                                var output = update.optString("summary", "")
                                if (output.isEmpty()) output = update.optString("output", "")
                                val preview = output.take(280).ifEmpty { "完了" }
                                appendEntry(
                                    ChatEntry(
                                        role = ChatRole.TOOL,
                                        title = "🔧 $toolName",
                                        text = preview
                                    )
                                )
                            }
                        }
                    }
                    "result" -> {
                        val resObj = json.optJSONObject("result")
                        val resText = (resObj?.optString("response", "") ?: "").trim()
                        // The final result text is shown only if nothing was streamed, so a
                        // streamed answer does not appear twice.
                        if (!activeRunEmittedAssistant && resText.isNotEmpty()) {
                            appendEntry(
                                ChatEntry(
                                    role = ChatRole.ASSISTANT,
                                    sender = activeRunSenderLabel,
                                    text = resText
                                )
                            )
                            activeRunEmittedAssistant = true
                        }
                        persistActiveSession()
                    }
                }
                // Compatibility packets stop here and never reach the native handling below.
                return
            }

            // 2. Native mode: JSON events keyed by `type`.
            val codexType = json.optString("type", "")
            when (codexType) {
                "thread.started" -> {
                    // The thread id is kept so the next turn resumes this thread.
                    val threadId = json.optString("thread_id", "").trim()
                    if (threadId.isNotEmpty()) cliSessionIds[cliId] = threadId
                    _statusText.value = "$harnessDisplay 思考中..."
                }
                "item.started" -> {
                    val item = json.optJSONObject("item") ?: return
                    val itemType = item.optString("type", "")
                    // Command and tool items put their name in the status, falling back to the
                    // command cut to 48 characters and then to the item type.
                    if (itemType == "command_execution" || itemType == "mcp_tool_call") {
                        var toolName = item.optString("tool", "").ifEmpty {
                            item.optString("name", "")
                        }.ifEmpty {
                            item.optString("command", "").take(48)
                        }.ifEmpty { itemType }
                        _statusText.value = "$harnessDisplay: $toolName"
                    }
                }
                "item.completed" -> {
                    val item = json.optJSONObject("item") ?: return
                    val itemType = item.optString("type", "")
                    // A complete agent message becomes its own assistant entry and ends any open
                    // streaming bubble.
                    if (itemType == "agent_message") {
                        val text = item.optString("text", "").trim()
                        if (text.isNotEmpty()) {
                            activeStreamEntryId = null
                            appendEntry(
                                ChatEntry(
                                    role = ChatRole.ASSISTANT,
                                    sender = activeRunSenderLabel,
                                    text = text
                                )
                            )
                            activeRunEmittedAssistant = true
                            persistActiveSession()
                        }
                    } else if (itemType == "command_execution" || itemType == "mcp_tool_call") {
                        // The tool name falls back to the command cut to 60 characters, then to
                        // "tool".
                        var toolName = item.optString("tool", "").ifEmpty {
                            item.optString("name", "")
                        }.ifEmpty {
                            item.optString("command", "").take(60)
                        }.ifEmpty { "tool" }

                        // The preview prefers aggregated_output, then result, then arguments; for
                        // example, a tool call with no output shows its arguments.
                        var output = item.optString("aggregated_output", "")
                        if (output.isEmpty()) {
                            output = item.opt("result")?.toString() ?: ""
                        }
                        if (output.isEmpty()) {
                            output = item.opt("arguments")?.toString() ?: ""
                        }

                        val preview = output.take(280).ifEmpty { "完了" }
                        activeStreamEntryId = null
                        appendEntry(
                            ChatEntry(
                                role = ChatRole.TOOL,
                                title = "🔧 $toolName",
                                text = preview
                            )
                        )
                        persistActiveSession()
                    }
                }
                "error" -> {
                    var msg = json.optString("message", "")
                    // An error without a message shows the raw JSON, cut to 240 characters.
                    if (msg.isEmpty()) msg = json.toString().take(240)
                    appendEntry(
                        ChatEntry(
                            role = ChatRole.ERROR,
                            title = "$harnessDisplay エラー",
                            text = msg
                        )
                    )
                    persistActiveSession()
                }
                "result" -> {
                    // An error result is shown even after assistant text was emitted; a normal
                    // result is shown only when nothing was.
                    val isError = json.optBoolean("is_error", false)
                    val text = json.optString("result", "").trim()
                    if (isError && text.isNotEmpty()) {
                        appendEntry(
                            ChatEntry(
                                role = ChatRole.ERROR,
                                title = "$harnessDisplay エラー",
                                text = text
                            )
                        )
                    } else if (!activeRunEmittedAssistant && text.isNotEmpty()) {
                        appendEntry(
                            ChatEntry(
                                role = ChatRole.ASSISTANT,
                                sender = activeRunSenderLabel,
                                text = text
                            )
                        )
                        activeRunEmittedAssistant = true
                    }
                    persistActiveSession()
                }
                "system" -> {
                    val sessionId = json.optString("session_id", "").trim()
                    if (sessionId.isNotEmpty()) cliSessionIds[cliId] = sessionId
                    _statusText.value = "$harnessDisplay 思考中..."
                }
                "assistant" -> {
                    // Each text block becomes an assistant entry, and each tool_use block becomes
                    // a tool entry showing its input cut to 260 characters, or {} when absent.
                    val msgObj = json.optJSONObject("message") ?: return
                    val contentArr = msgObj.optJSONArray("content") ?: return
                    for (i in 0 until contentArr.length()) {
                        val contentObj = contentArr.optJSONObject(i) ?: continue
                        val cType = contentObj.optString("type", "")
                        if (cType == "text") {
                            val text = contentObj.optString("text", "").trim()
                            if (text.isNotEmpty()) {
                                activeStreamEntryId = null
                                appendEntry(
                                    ChatEntry(
                                        role = ChatRole.ASSISTANT,
                                        sender = activeRunSenderLabel,
                                        text = text
                                    )
                                )
                                activeRunEmittedAssistant = true
                            }
                        } else if (cType == "tool_use") {
                            val name = contentObj.optString("name", "tool")
                            val inputObj = contentObj.opt("input")
                            val inputPreview = inputObj?.toString()?.take(260) ?: ""
                            _statusText.value = "$harnessDisplay: $name"
                            activeStreamEntryId = null
                            appendEntry(
                                ChatEntry(
                                    role = ChatRole.TOOL,
                                    title = "🔧 $name",
                                    text = inputPreview.ifEmpty { "{}" }
                                )
                            )
                        }
                    }
                    persistActiveSession()
                }
            }
        }
    }

    /** Appends an MCP tool result to the active CLI run's thread; ignored when no run is active. */
    fun onMcpToolExecuted(toolName: String, res: ToolResult) {
        synchronized(streamLock) {
            if (activeRunId == null) return
            activeStreamEntryId = null
            _statusText.value = "MCP: $toolName"
            // The preview is trimmed and cut to 360 characters; an empty preview shows OK.
            val preview = res.text.trim().take(360)
            // Tag image results with a pose: prefer the ar_pose / photo_keyframe_id carried in the
            // result JSON, else the SLAM engine's latest photo keyframe if it is at most 15s old.
            var photoX: Double? = null
            var photoY: Double? = null
            var photoYaw: Double? = null
            var photoKeyframeId: String? = null
            if (res.imageBase64Jpeg != null) {
                val trimmed = res.text.trimStart()
                // Only text that starts like a JSON object is parsed; a parse error leaves the
                // pose fields as they were.
                if (trimmed.startsWith("{")) {
                    try {
                        val json = JSONObject(res.text)
                        val pose = json.optJSONObject("ar_pose")
                        // A pose needs both x and y. A yaw without them can still come from a
                        // top-level yaw_deg, for example 37.26 becomes 37.3.
                        if (pose != null && pose.has("x") && pose.has("y")) {
                            // x/y to 2dp, yaw to 1dp
                            photoX = Math.rint(pose.getDouble("x") * 100.0) / 100.0
                            photoY = Math.rint(pose.getDouble("y") * 100.0) / 100.0
                            if (pose.has("yaw_deg")) photoYaw = Math.rint(pose.getDouble("yaw_deg") * 10.0) / 10.0
                        }
                        if (photoYaw == null && json.has("yaw_deg")) photoYaw = Math.rint(json.getDouble("yaw_deg") * 10.0) / 10.0
                        photoKeyframeId = json.optString("photo_keyframe_id", "").ifBlank { null }
                    } catch (_: Throwable) {
                    }
                }
                // The fallback applies only when no x was found. The keyframe's age is measured
                // against the wall clock, so for example a keyframe 16 s old is ignored.
                if (photoX == null) {
                    val latest = toolRegistry.slamEngine.getLatestPhotoKeyframe()
                    if (latest != null && System.currentTimeMillis() - latest.timestampMs <= 15_000) {
                        photoX = Math.rint(latest.x * 100.0) / 100.0
                        photoY = Math.rint(latest.y * 100.0) / 100.0
                        photoYaw = Math.rint(latest.yawDeg * 10.0) / 10.0
                        photoKeyframeId = latest.id
                    }
                }
            }
            // Error results get a warning label; the entry keeps the image data in full.
            appendEntry(
                ChatEntry(
                    role = ChatRole.TOOL,
                    title = if (res.isError) "⚠ $toolName" else "⚡ $toolName",
                    text = preview.ifEmpty { "OK" },
                    imageBase64Jpeg = res.imageBase64Jpeg,
                    slamX = photoX,
                    slamY = photoY,
                    slamYawDeg = photoYaw,
                    slamKeyframeId = photoKeyframeId,
                )
            )
            persistActiveSession()
        }
    }

    /** Appends/updates assistant text stream. Must be called while [streamLock] is held. */
    private fun appendStreamingAssistantDelta(delta: String) {
        val activeId = activeStreamEntryId
        val entries = _chatEntries.value

        // Extends the open bubble found by id; if that entry is no longer in the list, a new
        // bubble starts instead.
        if (activeId != null) {
            val idx = entries.indexOfLast { it.id == activeId }
            if (idx >= 0) {
                val updated = entries.toMutableList()
                updated[idx] = updated[idx].copy(text = updated[idx].text + delta)
                _chatEntries.value = updated
                activeRunEmittedAssistant = true
                return
            }
        }

        // Create new streaming element
        val entry = ChatEntry(
            role = ChatRole.ASSISTANT,
            sender = activeRunSenderLabel,
            text = delta
        )
        // The new entry's id is stored so the next delta extends this bubble instead of adding
        // another.
        activeStreamEntryId = entry.id
        activeRunEmittedAssistant = true
        _chatEntries.value = entries + entry
    }

    /**
     * Wakes every thread blocked in waitForMention so each one scans the entries again.
     */
    private fun notifyMentionWaiters() = synchronized(mentionLock) { mentionLock.notifyAll() }

    /**
     * Blocks until a user or assistant entry newer than [afterId], not sent by [target] itself,
     * mentions [target] (default "@dev").
     *
     * Returns null on [timeoutMs] (clamped to 1s..120s) or when interrupted.
     */
    fun waitForMention(target: String, afterId: Long, timeoutMs: Long = 55_000): ChatEntry? {
        val needle = target.trim().lowercase().ifEmpty { "@dev" }
        // The timeout is clamped first; for example, 500 ms waits 1 s and 300000 ms waits 120 s.
        val deadline = System.currentTimeMillis() + timeoutMs.coerceIn(1_000, 120_000)
        // Fast path: the mention is already there.
        findMention(afterId, needle)?.let { return it }
        synchronized(mentionLock) {
            while (true) {
                // Checked again under the lock before each wait, and notify also needs the lock,
                // so an entry added between the fast path and the wait is not missed.
                findMention(afterId, needle)?.let { return it }
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) return null
                try {
                    // Waits at most 2 s per round, so entries added without a notify, such as
                    // streamed deltas, are still found within that time.
                    mentionLock.wait(left.coerceAtMost(2_000))
                } catch (_: InterruptedException) {
                    return null
                }
            }
        }
    }

    /**
     * Returns the oldest match: newer than afterId, from a user or the assistant, not sent by the
     * target itself, and containing the target text in any case.
     */
    private fun findMention(afterId: Long, needle: String): ChatEntry? =
        _chatEntries.value.firstOrNull {
            it.id > afterId &&
                (it.role == ChatRole.USER || it.role == ChatRole.ASSISTANT) &&
                !it.sender.equals(needle, ignoreCase = true) &&
                it.text.lowercase().contains(needle)
        }

    // === Context compaction ===
    //
    // Two triggers:
    //  - Auto: the live [history] reaches AUTO_COMPACT_THRESHOLD during an agent run.
    //  - Manual: [compactNow].
    //
    // Both summarize the older portion of [history] into a single user message ("Compacted
    // Session Summary") and keep the most recent messages verbatim. Chat entries are not
    // shrunk; only a note entry is appended.

    fun compactNow() {
        if (_isRunning.value) return // Don't compact mid-run
        // With fewer than 6 messages, a skip note is logged and nothing is launched.
        if (history.size < 6) {
            appendEntry(
                ChatEntry(
                    role = ChatRole.TOOL,
                    title = "🗜 Compact skipped",
                    text = "履歴が短いためコンパクト化は不要です (${history.size} msgs)。"
                )
            )
            return
        }
        // Runs as activeJob so cancel() can stop it; keeping a tail of 6 summarizes more history
        // than the automatic path, which keeps 16.
        activeJob = scope.launch {
            _isRunning.value = true
            _statusText.value = "Compacting context..."
            try {
                performCompaction(settingsStore.settings.value, keepTail = 6)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                appendEntry(
                    ChatEntry(
                        role = ChatRole.ERROR,
                        title = "Compact failed",
                        text = e.message ?: "Unknown error",
                    )
                )
            } finally {
                _isRunning.value = false
                _statusText.value = "Idle"
            }
        }
    }

    /**
     * Replaces the older portion of [history] with a single Compacted Summary user message.
     * About the most recent [keepTail] messages are kept verbatim; tool results at the split
     * point go into the summarized part so the kept tail doesn't start with them.
     */
    private suspend fun performCompaction(baseSettings: AgentSettings, keepTail: Int) {
        // Drop any orphan tool_results before counting.
        val snapshotSize = history.size
        val snapshot = sanitizeForApi(history.toList())
        // Nothing happens unless at least 3 messages would be summarized; for example, a keepTail
        // of 6 needs 9 or more messages.
        if (snapshot.size <= keepTail + 2) return

        // For example, 20 messages with a keepTail of 16 split at 4, and the split then moves
        // right past any ToolResults found there.
        var splitIdx = (snapshot.size - keepTail).coerceAtLeast(1)
        // Move the split past ToolResults so the kept tail doesn't begin with them.
        while (splitIdx < snapshot.size && snapshot[splitIdx] is ConversationMessage.ToolResults) {
            splitIdx += 1
        }
        // Returns when at most one message would be summarized.
        if (splitIdx <= 1) return

        val olders = snapshot.subList(0, splitIdx)
        val tail = snapshot.subList(splitIdx, snapshot.size)

        // Build a compact transcript of the older portion for the summarizer.
        val tx = buildString {
            olders.forEach { m ->
                when (m) {
                    is ConversationMessage.User ->
                        append("USER: ").append(m.text.take(600)).append('\n')
                    is ConversationMessage.Assistant -> {
                        if (m.text.isNotBlank()) append("ASSISTANT: ").append(m.text.take(600)).append('\n')
                        m.toolCalls.forEach { tc ->
                            append("TOOL_CALL: ").append(tc.name).append('(')
                                .append(tc.arguments.toString().take(200)).append(')').append('\n')
                        }
                    }
                    is ConversationMessage.ToolResults ->
                        m.results.forEach { r ->
                            append("TOOL_RESULT(").append(r.toolName)
                                .append(if (r.imageBase64Jpeg != null) " [+image]" else "")
                                .append("): ")
                                .append(r.text.take(300))
                                .append('\n')
                        }
                }
            }
        }.take(24_000)

        // Summarize via a single LLM call — no tools available for this sub-call.
        val summarizerSettings = baseSettings.copy(
            systemPrompt = """
You are a context compaction assistant for an autonomous Android + M5Stack AI agent.
Summarize the conversation transcript below into a concise, high-density handoff summary in the same language as the user.
You MUST preserve:
1. The user's overarching goal and any constraints/preferences.
2. All discovered hardware/environment facts (pinouts, drivers, serial commands, baud rates, file paths, app package names).
3. What has already been tried, what succeeded, and what failed (with key error causes).
4. Current state and the immediate next step to continue seamlessly.
Keep it compact and structured with bullet points. Do NOT call any tools.
""".trim()
        )
        val sumResp = llmClient.complete(
            settings = summarizerSettings,
            messages = listOf(
                ConversationMessage.User("Compact this session transcript:\n\n$tx")
            ),
            tools = emptyList(),
        )
        val summary = sumResp.text.trim()
        // A blank summary leaves history untouched.
        if (summary.isBlank()) return

        // The count is taken from the live history, which may differ from the sanitized snapshot
        // that was split.
        val previousSize = history.size
        val newHistory = mutableListOf<ConversationMessage>()
        newHistory.add(
            ConversationMessage.User(
                "[Compacted Session Summary — earlier $splitIdx messages compressed]\n$summary"
            )
        )
        // The summary is a user turn; add an acknowledgement unless the tail already starts
        // with an assistant turn.
        if (tail.firstOrNull() !is ConversationMessage.Assistant) {
            newHistory.add(ConversationMessage.Assistant("Understood. Continuing from the compacted session summary."))
        }
        newHistory.addAll(tail)

        // History is replaced in place; the kept tail comes from the sanitized snapshot, so orphan
        // tool results are gone from it. Messages stored while the summary was made follow it.
        synchronized(history) {
            newHistory.addAll(history.drop(snapshotSize))
            history.clear()
            history.addAll(newHistory)
        }

        // The visible log keeps all its entries; only a note with the summary and the before and
        // after message counts is added.
        appendEntry(
            ChatEntry(
                role = ChatRole.TOOL,
                title = "🗜 Compacted context ($previousSize → ${history.size} msgs)",
                text = summary,
            )
        )
        persistActiveSession()
    }

    /**
     * Cancels, then empties history, resume ids and entries, and resets the title, keeping the
     * same session id, so the emptied session is saved over the old one.
     */
    fun clearHistory() {
        cancel()
        history.clear()
        cliSessionIds.clear()
        _chatEntries.value = emptyList()
        _activeSessionTitle.value = "New Chat"
        persistActiveSession()
    }

    private fun appendEntry(entry: ChatEntry) {
        // Builds a new list instead of mutating the old one, so the StateFlow publishes a new
        // value.
        // Under streamLock, so a streamed delta from another thread cannot drop the entry.
        synchronized(streamLock) { _chatEntries.value = _chatEntries.value + entry }
    }

    /**
     * Walks from newest to oldest so the newest maxImages images stay; for example, a limit of 8
     * with 10 image entries strips the 2 oldest. The second asReversed restores the original
     * order.
     */
    private fun trimImagesInEntries(entries: List<ChatEntry>, maxImages: Int): List<ChatEntry> {
        var remaining = maxImages
        return entries.asReversed().map { entry ->
            if (entry.imageBase64Jpeg != null) {
                if (remaining > 0) {
                    remaining -= 1
                    entry
                } else {
                    entry.copy(imageBase64Jpeg = null)
                }
            } else {
                entry
            }
        }.asReversed()
    }

    companion object {
        /**
         * Checked once per loop step, so one step's tool results can push history past this number
         * until the next step.
         */
        const val AUTO_COMPACT_THRESHOLD = 80 // live-history messages before auto-compact
        const val COMPACT_KEEP_TAIL = 16 // most-recent messages preserved verbatim

        /**
         * Heuristic: does [text] look like a check-in or future-intent statement that ends the
         * turn instead of calling the next tool?
         */
        private fun looksLikePrematureCheckIn(text: String): Boolean {
            val t = text.trim()
            if (t.isEmpty()) return false
            val lower = t.lowercase()
            val jpPromptSuffixes = listOf(
                "続けますか",
                "続けましょうか",
                "よろしいでしょうか",
                "よろしいですか",
                "実行しますか",
                "実行しても",
                "進めても",
                "進めましょうか",
                "操作しますか",
                "試してみますか",
                "確認しますか",
                "どうしますか",
                "いかがでしょうか",
                "次へ進みます",
                "これから実行します",
                "続けます",
                "探します",
                "接近させます",
                "探索を続け",
                "スキャンを続け",
                "進めます",
                "試します",
                "調整します",
                "移行します",
                "開始します",
                "向かいます"
            )
            val enPromptSuffixes = listOf(
                "shall i ",
                "should i ",
                "would you like me to ",
                "do you want me to ",
                "let me know if you want me to",
                "ready to proceed",
                "i will now ",
                "next, i will ",
                "continuing to ",
                "i'll continue "
            )
            if (jpPromptSuffixes.any { t.contains(it) }) return true
            return enPromptSuffixes.any { lower.contains(it) }
        }

        /**
         * Builds a window of about [maxMessages] messages from [allMessages] for an LLM call,
         * starting at a user message where possible and keeping tool calls paired with their
         * results. At most [maxImages] images are kept.
         */
        fun buildLlmWindow(
            allMessages: List<ConversationMessage>,
            maxMessages: Int,
            maxImages: Int,
        ): List<ConversationMessage> {
            // If the history is longer than the window,
            // find an aligned forward-trimming index that starts with a User message.
            val filtered = sanitizeForApi(allMessages)
            if (filtered.isEmpty()) return emptyList()

            // For example, 200 messages with a limit of 180 give a targetStart of 20, and the
            // window starts at the first User message at or after index 20.
            val candidateWindow = if (filtered.size > maxMessages) {
                val targetStart = filtered.size - maxMessages
                
                // 1. Try finding a User message AFTER the cutting point to establish strict alternation
                var userIdx = (targetStart until filtered.size).firstOrNull {
                    filtered[it] is ConversationMessage.User
                }

                // A User message found only in the last position is not used, since the window
                // would then hold nothing but that prompt.
                val safeUserIdx = if (userIdx != null && userIdx < filtered.size - 1) {
                    userIdx
                } else {
                    // 2. If no usable User message is found (e.g. entire window is a tool loop),
                    // search backwards for the nearest User prompt.
                    val lastUser = ((userIdx ?: filtered.size) - 1 downTo 0).firstOrNull {
                        filtered[it] is ConversationMessage.User
                    } ?: 0

                    // Keep that User prompt, plus up to (maxMessages - 1) tail messages
                    val tailStart = (filtered.size - (maxMessages - 1)).coerceAtLeast(lastUser + 1)

                    // Ensure tail does NOT start on an orphan tool_result group
                    var alignedTail = tailStart
                    while (alignedTail < filtered.size && filtered[alignedTail] is ConversationMessage.ToolResults) {
                        alignedTail++
                    }

                    val combined = mutableListOf<ConversationMessage>()
                    combined.add(filtered[lastUser])
                    if (alignedTail < filtered.size) {
                        combined.addAll(filtered.subList(alignedTail, filtered.size))
                    }
                    // Returns here with a second sanitize pass, because joining the prompt to a
                    // distant tail can leave tool calls without their results.
                    return trimImagesInMessages(sanitizeForApi(combined), maxImages)
                }
                filtered.subList(safeUserIdx, filtered.size)
            } else {
                filtered
            }

            // Keep only the newest images
            return trimImagesInMessages(sanitizeForApi(candidateWindow), maxImages)
        }

        /**
         * Keeps an assistant turn's tool calls only when its tool results follow directly;
         * otherwise only its non-blank text is kept. Tool results that don't follow such a turn
         * are dropped.
         */
        fun sanitizeForApi(messages: List<ConversationMessage>): List<ConversationMessage> {
            val out = mutableListOf<ConversationMessage>()
            var i = 0
            while (i < messages.size) {
                val msg = messages[i]
                if (msg is ConversationMessage.User) {
                    out.add(msg)
                    i++
                } else if (msg is ConversationMessage.Assistant) {
                    if (msg.toolCalls.isNotEmpty()) {
                        val next = messages.getOrNull(i + 1)
                        // A pair is kept only when the very next message is a non-empty
                        // ToolResults; results further away are not searched for.
                        if (next is ConversationMessage.ToolResults && next.results.isNotEmpty()) {
                            out.add(msg)
                            out.add(next)
                            i += 2
                        } else {
                            // Skip tool calls but keep text
                            if (msg.text.isNotBlank()) {
                                // Tool calls without results are stripped; a turn that had only
                                // tool calls disappears entirely.
                                out.add(ConversationMessage.Assistant(text = msg.text, toolCalls = emptyList()))
                            }
                            i++
                        }
                    } else {
                        out.add(msg)
                        i++
                    }
                } else {
                    // Standalone ToolResults skip
                    i++
                }
            }
            return out
        }

        /**
         * Keeps only the newest [maxImages] images; older ones are removed.
         */
        fun trimImagesInMessages(messages: List<ConversationMessage>, maxImages: Int): List<ConversationMessage> {
            var remaining = maxImages
            val out = mutableListOf<ConversationMessage>()
            
            // Loop from back to front to preserve the most recent images
            for (i in (messages.size - 1) downTo 0) {
                val msg = messages[i]
                val cleaned = when (msg) {
                    is ConversationMessage.User -> {
                        if (msg.imageBase64Jpeg != null) {
                            if (remaining > 0) {
                                remaining--
                                msg
                            } else {
                                msg.copy(imageBase64Jpeg = null)
                            }
                        } else {
                            msg
                        }
                    }
                    is ConversationMessage.ToolResults -> {
                        // Within one ToolResults, later results keep their images first; for
                        // example, one image left in the budget and three image results keep only
                        // the last result's image.
                        val newResults = msg.results.asReversed().map { res ->
                            if (res.imageBase64Jpeg != null) {
                                if (remaining > 0) {
                                    remaining--
                                    res
                                } else {
                                    res.copy(imageBase64Jpeg = null)
                                }
                            } else {
                                res
                            }
                        }.asReversed()
                        msg.copy(results = newResults)
                    }
                    is ConversationMessage.Assistant -> msg
                }
                out.add(cleaned)
            }
            // out was filled newest first; reversing it restores the original order.
            return out.asReversed()
        }
    }
}
