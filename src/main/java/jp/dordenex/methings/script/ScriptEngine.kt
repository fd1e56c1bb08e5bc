/*
 * Runs a caller-supplied JavaScript snippet in a new QuickJS runtime on its own single daemon
 * thread, and returns its output, logs, call counts and last image as a ScriptExecutionResult.
 * execute first installs Kotlin host functions under console and __host. It then evaluates
 * BOOTSTRAP_JS, which builds script-facing globals (tool, require, ask_ai, sleep, img) on top of
 * those host functions. Finally it wraps the user code in an async function that sends its result
 * or error back through __host.setResult and __host.setError. Tool and AI requests go to the
 * caller's suspend callbacks, and the image from the latest tool or img op is shared state that
 * ask_ai can attach. Every exit path, including timeout and cancellation, closes the runtime and
 * its thread in finally.
 */
package jp.dordenex.methings.script

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.QuickJsException
import com.dokar.quickjs.binding.define
import jp.dordenex.methings.agent.ToolCall
import jp.dordenex.methings.agent.ToolResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.text.Charsets

/**
 * Executes LLM-generated JavaScript inside an embedded QuickJS runtime.
 *
 * JavaScript globals:
 *   log(...args)   -> appended to logs[]
 *   tool(name, obj)-> dispatches a single tool call
 *   ask_ai(p, img, ref) / wait_ai(promise) -> AI helpers
 *   sleep / delay  -> throttled wait
 *   img            -> image helpers { info, crop, resize, find_color, diff,
 *                      histogram_sim, draw }
 *
 * The script return value becomes `output`.
 */
class ScriptEngine {

    /**
     * Shared across executions: execute resets it to empty at start, and appendLog keeps it to at
     * most four lines of at most 120 characters each.
     */
    private val _liveLogs = MutableStateFlow<List<String>>(emptyList())
    val liveLogs: StateFlow<List<String>> = _liveLogs.asStateFlow()
    /**
     * Holds the Job of the engine coroutine of the execution in progress. It is set inside
     * withContext and cleared in finally, so cancelActiveScript only reaches a script that is
     * still running.
     */
    private val activeJobRef = AtomicReference<Job?>(null)

    /**
     * getAndSet(null) means each registered job is cancelled at most once; inside execute the
     * cancellation ends in the "Script cancelled" result.
     */
    fun cancelActiveScript() {
        activeJobRef.getAndSet(null)?.cancel(CancellationException("Stopped by user"))
    }

    /**
     * Script errors, timeout, cancellation and thrown exceptions all become a failed result
     * instead of propagating. The callbacks are invoked on Dispatchers.IO.
     */
    suspend fun execute(
        code: String,
        timeoutMs: Long = 120_000L,
        cacheDir: File? = null,
        libDir: File? = null,
        onToolCall: suspend (ToolCall) -> ToolResult,
        onAskAi: suspend (prompt: String, imageBase64Jpeg: String?, includeReference: Boolean) -> String,
    ): ScriptExecutionResult {
        // Example: 500 becomes 1000 and 600000 becomes 300000.
        val clampedTimeout = timeoutMs.coerceIn(1_000L, 300_000L)
        // Host functions write this list, so every read and write goes through synchronized(logs).
        val logs = mutableListOf<String>()
        _liveLogs.value = emptyList()
        val toolCount = AtomicInteger(0)
        val aiCount = AtomicInteger(0)
        // Holds the newest base64 JPEG from a tool result or an img op; ask_ai reads it, and it is
        // returned as lastImageBase64Jpeg.
        val lastImage = AtomicReference<String?>(null)
        // Filled by the wrapper script through setResult or setError; when both are set, the error
        // wins at the end.
        val scriptReturnRef = AtomicReference<String?>(null)
        val scriptErrorRef = AtomicReference<String?>(null)

        // Creating, using and closing the runtime all happen on this one thread. It is a daemon
        // thread, so a late shutdown cannot keep the JVM alive.
        val engineExecutor = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "QuickJsScript").apply { isDaemon = true }
        }
        val engineDispatcher = engineExecutor.asCoroutineDispatcher()
        var quickJs: QuickJs? = null

        return try {
            withContext(engineDispatcher) {
                // Registering the engine coroutine lets cancelActiveScript also cancel the
                // withTimeout block running inside it.
                activeJobRef.set(kotlin.coroutines.coroutineContext[Job])
                val qjs = QuickJs.create(engineDispatcher)
                quickJs = qjs

                // Caps the runtime at 32 MiB of memory and 512 KiB of stack.
                qjs.memoryLimit = 32L * 1024 * 1024
                qjs.maxStackSize = 512L * 1024

                // All four console methods write to the same log; warn and error differ only by
                // their prefix.
                qjs.define("console") {
                    function("log") { args -> appendLog(logs, prefix = "", args = args) }
                    function("info") { args -> appendLog(logs, prefix = "", args = args) }
                    function("warn") { args -> appendLog(logs, prefix = "[WARN] ", args = args) }
                    function("error") { args -> appendLog(logs, prefix = "[ERROR] ", args = args) }
                }

                qjs.define("__host") {
                    function("log") { args -> appendLog(logs, prefix = "", args = args) }
                    function("setResult") { args -> scriptReturnRef.set(args.getOrNull(0)?.toString()) }
                    function("setError") { args -> scriptErrorRef.set(args.getOrNull(0)?.toString()) }
                    // From the script's side this call is synchronous. runBlocking holds the
                    // engine thread while onToolCall runs on IO, so tool calls finish one at a
                    // time, in script order. The isActive check stops a cancelled script from
                    // issuing more calls.
                    function("toolJson") { args ->
                        if (!isActive) throw CancellationException("Script cancelled")
                        val name = args.getOrNull(0)?.toString()?.trim().orEmpty()
                        val rawArgs = args.getOrNull(1)?.toString().orEmpty()
                        require(name.isNotEmpty()) { "tool(name, args) requires a tool name" }
                        // Keeps a script from starting another script through the tool channel.
                        require(name != "run_script") { "Recursive run_script is not allowed" }
                        // Blank or unparseable argument text becomes an empty object instead of an
                        // error; for example "{a:" gives {}.
                        val argsOut = if (rawArgs.isBlank()) JSONObject() else runCatching { JSONObject(rawArgs) }.getOrElse { JSONObject() }
                        // The count goes up before dispatch, so a call that later fails is still
                        // counted.
                        toolCount.incrementAndGet()
                        val result = runBlocking(Dispatchers.IO) {
                            // The call id is "js_" followed by the first 8 characters of a random
                            // UUID.
                            onToolCall(ToolCall("js_${UUID.randomUUID().toString().take(8)}", name, argsOut))
                        }
                        // A result without an image keeps the previous image.
                        if (result.imageBase64Jpeg != null) {
                            lastImage.set(result.imageBase64Jpeg)
                        }
                        // Returns raw text; the tool wrapper in BOOTSTRAP_JS tries JSON.parse on
                        // it.
                        result.text
                    }
                    // Returns a promise to the script, so it must be awaited directly or through
                    // wait_ai. The image is read when the call is made, so a later tool image
                    // cannot change this request.
                    asyncFunction("askAi") { args ->
                        val prompt = args.getOrNull(0)?.toString().orEmpty()
                        require(prompt.isNotEmpty()) { "ask_ai(prompt, includeLastImage, includeRefImage) requires a prompt" }
                        val includeImage = toBool(args.getOrNull(1))
                        val includeRef = toBool(args.getOrNull(2))
                        val imgSnapshot: String? = if (includeImage) lastImage.get() else null
                        aiCount.incrementAndGet()
                        withContext(Dispatchers.IO) {
                            onAskAi(prompt, imgSnapshot, includeRef)
                        }
                    }
                    // Takes a number or a numeric string. Other values become 0, and the result is
                    // clamped to 0–30000 ms: "45000" becomes 30000, -5 becomes 0 and "abc" becomes
                    // 0.
                    asyncFunction("sleep") { args ->
                        val ms = when (val v = args.getOrNull(0)) {
                            is Number -> v.toLong()
                            is String -> v.toLongOrNull() ?: 0L
                            else -> 0L
                        }.coerceIn(0L, 30_000L)
                        // delay suspends instead of blocking a thread.
                        withContext(Dispatchers.IO) { delay(ms) }
                    }
                    // Each call builds a new QuickJsImageOps bound to cacheDir, and its callback
                    // stores any produced image in lastImage for ask_ai. The isActive check stops
                    // a cancelled script here too.
                    function("imgOp") { args ->
                        if (!isActive) throw CancellationException("Script cancelled")
                        // Without a cacheDir, every img.* call fails with this message.
                        val dir = cacheDir ?: throw IllegalStateException("img.* requires Android cacheDir")
                        val op = args.getOrNull(0)?.toString()?.trim().orEmpty()
                        val rawArgs = args.getOrNull(1)?.toString().orEmpty()
                        val ops = QuickJsImageOps(dir) { b64 -> lastImage.set(b64) }
                        ops.dispatch(op, rawArgs)
                    }
                    // Supplies module source for the script's require. A failed check throws with
                    // the message below.
                    function("readLib") { args ->
                        val dir = libDir ?: throw IllegalStateException("js_lib directory unavailable")
                        // The ".js" suffix is optional: "utils.js" and "utils" both load utils.js.
                        val rawName = args.getOrNull(0)?.toString()?.trim().orEmpty().removeSuffix(".js")
                        // Names must be 1 to 48 letters, digits, underscores, dots or hyphens and
                        // must not contain "..". This keeps each name a plain file name inside
                        // dir, so "a/b" and "../x" are rejected.
                        require(rawName.matches(Regex("^[A-Za-z0-9_.-]{1,48}$")) && !rawName.contains("..")) {
                            "Invalid module name: $rawName"
                        }
                        require(File(dir, "$rawName.js").exists()) { "Module not found: $rawName" }
                        File(dir, "$rawName.js").readText(Charsets.UTF_8)
                    }
                }

                // Must run before the user code, because the wrapper and the user code rely on the
                // globals it defines.
                qjs.evaluate<Any?>(BOOTSTRAP_JS, "main.js")

                // The user code becomes the body of an inner async function, so it can use await
                // and return at the top level. A returned string is stored as is; any other value
                // except undefined is stored through JSON.stringify. A thrown error is stored as
                // its text, then its stack when it has one (QuickJS's stack holds no message). A syntax error in code fails the evaluate call itself
                // and lands in the catch clauses below.
                val wrapped = """
                    (async function() {
                        try {
                            const __res = await (async function() {
                    $code
                            })();
                            if (__res !== undefined) {
                                __host.setResult(typeof __res === "string" ? __res : JSON.stringify(__res));
                            }
                        } catch (__err) {
                            const msg = (__err && __err.stack) ? String(__err) + "\n" + String(__err.stack) : String(__err);
                            __host.setError(msg);
                        }
                    })()
                """.trimIndent()

                // Only the user code evaluation is timed; runtime setup and the bootstrap are not.
                withTimeout(clampedTimeout) {
                    qjs.evaluate<Any?>(wrapped, "main.js")
                }

                // A script that returns undefined and throws nothing succeeds with empty output.
                val errorText = scriptErrorRef.get()
                if (errorText != null) {
                    ScriptExecutionResult(
                        success = false,
                        output = "",
                        logs = synchronized(logs) { logs.toList() },
                        toolCallCount = toolCount.get(),
                        aiCallCount = aiCount.get(),
                        lastImageBase64Jpeg = lastImage.get(),
                        errorMessage = errorText,
                    )
                } else {
                    ScriptExecutionResult(
                        success = true,
                        output = scriptReturnRef.get().orEmpty(),
                        logs = synchronized(logs) { logs.toList() },
                        toolCallCount = toolCount.get(),
                        aiCallCount = aiCount.get(),
                        lastImageBase64Jpeg = lastImage.get(),
                    )
                }
            }
        } catch (_: TimeoutCancellationException) {
            // This clause must come before the CancellationException clause, because a timeout is
            // a kind of cancellation. The message reports the clamped value, for example "Script
            // timed out after 1000ms".
            ScriptExecutionResult(
                success = false,
                output = "",
                logs = synchronized(logs) { logs.toList() },
                toolCallCount = toolCount.get(),
                aiCallCount = aiCount.get(),
                lastImageBase64Jpeg = lastImage.get(),
                errorMessage = "Script timed out after ${clampedTimeout}ms",
            )
        } catch (_: CancellationException) {
            // Reached through cancelActiveScript, or through the isActive checks in toolJson and
            // imgOp.
            ScriptExecutionResult(
                success = false,
                output = "",
                logs = synchronized(logs) { logs.toList() },
                toolCallCount = toolCount.get(),
                aiCallCount = aiCount.get(),
                lastImageBase64Jpeg = lastImage.get(),
                errorMessage = "Script cancelled",
            )
        } catch (e: QuickJsException) {
            // Covers exceptions thrown by the runtime itself, such as those from evaluate.
            ScriptExecutionResult(
                success = false,
                output = "",
                logs = synchronized(logs) { logs.toList() },
                toolCallCount = toolCount.get(),
                aiCallCount = aiCount.get(),
                lastImageBase64Jpeg = lastImage.get(),
                errorMessage = e.message ?: "QuickJS error",
            )
        } catch (e: Exception) {
            // Catch-all; it uses the class name when the exception has no message.
            ScriptExecutionResult(
                success = false,
                output = "",
                logs = synchronized(logs) { logs.toList() },
                toolCallCount = toolCount.get(),
                aiCallCount = aiCount.get(),
                lastImageBase64Jpeg = lastImage.get(),
                errorMessage = e.message ?: e.javaClass.simpleName,
            )
        } finally {
            // Clearing the job first means a late cancelActiveScript cannot reach a finished run.
            // Each close runs separately, so one failure does not skip the rest, and the runtime
            // closes before its dispatcher and thread.
            activeJobRef.set(null)
            runCatching { quickJs?.close() }
            runCatching { engineDispatcher.close() }
            runCatching { engineExecutor.shutdownNow() }
        }
    }

    /**
     * Joins the arguments with spaces, printing maps and lists as JSON. The kept log holds at most
     * 200 lines; later lines are dropped from it but still update the live tail.
     */
    private fun appendLog(logs: MutableList<String>, prefix: String, args: Array<Any?>) {
        val line = prefix + args.joinToString(" ") { stringifyValue(it) }
        synchronized(logs) {
            if (logs.size < 200) logs.add(line)
        }
        // Update live tail (last 4 lines, max 120 chars each) via StateFlow
        val tail = line.take(120)
        // Example: a tail [a,b,c,d] plus e becomes [b,c,d,e].
        val current = _liveLogs.value
        _liveLogs.value = (current + tail).takeLast(4)
    }

    /**
     * Only true, a number whose toInt() is non-zero, or "true" in any case counts as true; 0.5
     * truncates to 0 and gives false.
     */
    private fun toBool(v: Any?): Boolean = when (v) {
        is Boolean -> v
        is Number -> v.toInt() != 0
        is String -> v.equals("true", ignoreCase = true)
        else -> false
    }

    /**
     * null prints as the word "null", so log(null) shows it.
     */
    private fun stringifyValue(value: Any?): String = when (value) {
        null -> "null"
        is String -> value
        else -> when {
            value is Map<*, *> -> toJsonValue(value).toString()
            value is List<*> -> toJsonValue(value).toString()
            else -> value.toString()
        }
    }

    /**
     * Same as stringifyValue except that null gives an empty string.
     */
    private fun stringifyResult(value: Any?): String = when (value) {
        null -> ""
        is String -> value
        else -> when {
            value is Map<*, *> -> toJsonValue(value).toString()
            value is List<*> -> toJsonValue(value).toString()
            else -> value.toString()
        }
    }

    /**
     * Recursive: map entries with null keys are dropped and other keys go through toString;
     * unsupported leaf types become strings. For example mapOf(1 to listOf(null)) gives
     * {"1":[null]}.
     */
    private fun toJsonValue(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject().apply {
            value.forEach { (k, v) ->
                if (k != null) put(k.toString(), toJsonValue(v))
            }
        }

        is List<*> -> JSONArray().apply {
            value.forEach { put(toJsonValue(it)) }
        }

        is Boolean, is Int, is Long, is Double, is Float, is String -> value
        else -> value.toString()
    }

    /**
     * In BOOTSTRAP_JS, require puts a module in __modCache before running its source, so a
     * circular require gets the partly filled exports instead of looping. tool sends "{}" when
     * args is null or undefined. tool and img._call both return the parsed JSON, or the raw string
     * when parsing fails.
     */
    companion object {
        /**
         * Bootstrap script evaluated before the user code. Defines:
         *   log(...args)             -> __host.log
         *   tool(name, args)         -> __host.toolJson, parsed as JSON when possible
         *   require(name)            -> js_lib/<name>.js module exports
         *   ask_ai(p, img, ref)      / ask_ai_async alias
         *   wait_ai(promise)         -> awaits
         *   sleep(ms) / delay(ms)    -> Promise resolved after ms
         *   img.*                    -> JSON ops
         */
        private val BOOTSTRAP_JS = """
            globalThis.log = function(...args) { __host.log(...args); };
            globalThis.tool = function(name, args) {
                const raw = __host.toolJson(String(name), args === undefined || args === null ? "{}" : JSON.stringify(args));
                try { return JSON.parse(raw); } catch (_) { return raw; }
            };
            globalThis.__modCache = {};
            globalThis.require = function(name) {
                const key = String(name).replace(/\.js${'$'}/, "");
                if (globalThis.__modCache[key]) return globalThis.__modCache[key].exports;
                const src = __host.readLib(key);
                const module = { exports: {} };
                globalThis.__modCache[key] = module;
                const fn = new Function("module", "exports", "require", src);
                fn(module, module.exports, globalThis.require);
                return module.exports;
            };
            globalThis.ask_ai = function(prompt, includeLastImage, includeReferenceImage) {
                return __host.askAi(String(prompt), Boolean(includeLastImage), Boolean(includeReferenceImage));
            };
            globalThis.ask_ai_async = globalThis.ask_ai;
            globalThis.wait_ai = async function(promiseOrValue) {
                return await promiseOrValue;
            };
            globalThis.sleep = function(ms) {
                return __host.sleep(Number(ms) || 0);
            };
            globalThis.delay = globalThis.sleep;
            globalThis.img = {
                _call: function(op, args) {
                    const raw = __host.imgOp(String(op), JSON.stringify(args || {}));
                    try { return JSON.parse(raw); } catch (_) { return raw; }
                },
                info: function(path) { return this._call("info", { path }); },
                crop: function(path, opts) { return this._call("crop", Object.assign({ path }, opts || {})); },
                resize: function(path, opts) { return this._call("resize", Object.assign({ path }, opts || {})); },
                find_color: function(path, opts) { return this._call("find_color", Object.assign({ path }, opts || {})); },
                diff: function(path_a, path_b, opts) { return this._call("diff", Object.assign({ path_a, path_b }, opts || {})); },
                histogram_sim: function(path_a, path_b) { return this._call("histogram_sim", { path_a, path_b }); },
                draw: function(path, shapes, opts) { return this._call("draw", Object.assign({ path: path || "", shapes: shapes || [] }, opts || {})); },
            };
        """.trimIndent()
    }
}
