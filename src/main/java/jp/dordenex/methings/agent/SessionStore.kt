/*
 * Persists chat sessions as one pretty-printed JSON file per session under a sessions folder in
 * app storage, and remembers the last active session id in shared preferences. saveSession and
 * importSessionJson write through serializeSession, while loadSession and importSessionJson read
 * through deserializeSession, so the two must agree on field names. listSummaries parses every
 * file to build a newest-first list. loadSession, exportSessionJson and deleteSession each reach a
 * single file through the same id-to-filename mapping in fileFor.
 */
package jp.dordenex.methings.agent

import android.content.Context
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SessionStore(
    context: Context,
) {
    /**
     * The folder is created at construction, before any file call; the result of mkdirs is not
     * checked.
     */
    private val dir = File(context.filesDir, "sessions").apply { mkdirs() }
    private val prefs = context.getSharedPreferences("methings_v2_sessions", Context.MODE_PRIVATE)

    /**
     * Returns null until setLastActiveSessionId has been called once; the stored id is not checked
     * against existing files.
     */
    fun getLastActiveSessionId(): String? = prefs.getString("active_session_id", null)

    fun setLastActiveSessionId(id: String) {
        // apply() commits asynchronously, so the value may not yet be on disk when this returns.
        prefs.edit().putString("active_session_id", id).apply()
    }

    /**
     * Parses every .json file in full just to read four fields, and drops a file that fails to
     * read or parse rather than failing the whole list. A missing id falls back to the file name
     * and a missing updatedAtMs to the file's modification time. The count is the size of the
     * entries array, or 0 if there is none. A null listFiles result yields an empty list.
     */
    fun listSummaries(): List<ChatSessionSummary> {
        return dir.listFiles { f -> f.isFile && f.name.endsWith(".json") }
            ?.mapNotNull { file ->
                runCatching {
                    val obj = JSONObject(file.readText())
                    ChatSessionSummary(
                        id = obj.optString("id").ifBlank { file.nameWithoutExtension },
                        title = obj.optString("title", "New Chat"),
                        updatedAtMs = obj.optLong("updatedAtMs", file.lastModified()),
                        messageCount = obj.optJSONArray("entries")?.length() ?: 0,
                    )
                }.getOrNull()
            }
            ?.sortedByDescending { it.updatedAtMs }
            ?: emptyList()
    }

    /**
     * Returns null both when no file exists and when reading or parsing throws, so callers cannot
     * tell a missing session from an unreadable one.
     */
    fun loadSession(id: String): ChatSessionData? {
        val f = fileFor(id)
        if (!f.exists()) return null
        return runCatching { deserializeSession(f.readText()) }.getOrNull()
    }

    fun saveSession(session: ChatSessionData) {
        val f = fileFor(session.id)
        // Write to a temp file, then rename over the target.
        val tmp = File(dir, "${session.id}.json.tmp")
        tmp.writeText(serializeSession(session))
        // The target is deleted first because File.renameTo behaves differently across platforms
        // when the destination exists. Between this delete and the rename the session exists only
        // as the .tmp file, which listSummaries skips because it does not end in .json.
        if (f.exists()) f.delete()
        if (!tmp.renameTo(f)) {
            // Fallback: copy + delete.
            tmp.copyTo(f, overwrite = true)
            tmp.delete()
        }
    }

    /**
     * A missing file is not an error and the delete result is ignored; the last active id in
     * preferences is not cleared here.
     */
    fun deleteSession(id: String) {
        fileFor(id).delete()
    }

    /**
     * Returns the stored text as is, not a re-serialized copy, so it keeps whatever fields the
     * file was written with.
     */
    fun exportSessionJson(id: String): String? {
        val f = fileFor(id)
        return if (f.exists()) f.readText() else null
    }

    /**
     * Malformed JSON, or a non-object element inside one of the arrays, throws JSONException to
     * the caller. The session always gets a fresh id, so importing an export of an existing
     * session adds a copy instead of overwriting it. updatedAtMs is reset to now so the copy sorts
     * first in listSummaries.
     */
    @Throws(JSONException::class)
    fun importSessionJson(jsonText: String): ChatSessionData {
        val imported = deserializeSession(jsonText, forceNewId = true).copy(updatedAtMs = System.currentTimeMillis())
        saveSession(imported)
        return imported
    }

    /**
     * Every character outside letters, digits, underscore and hyphen becomes an underscore, so an
     * id like "a/b.c" maps to "a_b_c.json" inside the sessions folder.
     */
    private fun fileFor(id: String): File {
        // Avoid path traversal or weird names.
        val safe = id.replace(Regex("[^a-zA-Z0-9_-]"), "_")
        return File(dir, "$safe.json")
    }

    companion object {
        /**
         * Writes a schema tag, the session header, and two separate lists: entries and messages.
         * Null optional fields and an empty cliSessionIds map are left out, and deserializeSession
         * reads them back as null or empty. The output is indented by two spaces.
         */
        fun serializeSession(session: ChatSessionData): String {
            val root = JSONObject()
            root.put("schema", "methings.session.v1")
            root.put("id", session.id)
            root.put("title", session.title)
            root.put("updatedAtMs", session.updatedAtMs)
            if (session.cliSessionIds.isNotEmpty()) {
                val m = JSONObject()
                for ((k, v) in session.cliSessionIds) m.put(k, v)
                root.put("cliSessionIds", m)
            }

            val entries = JSONArray()
            for (e in session.entries) {
                entries.put(
                    JSONObject().apply {
                        put("id", e.id)
                        // The role is stored by its enum constant name; a stored name that no
                        // longer matches a ChatRole constant loads back as ASSISTANT.
                        put("role", e.role.name)
                        if (e.sender != null) put("sender", e.sender)
                        if (e.title != null) put("title", e.title)
                        put("text", e.text)
                        if (e.imageBase64Jpeg != null) put("imageBase64Jpeg", e.imageBase64Jpeg)
                        if (e.attachmentName != null) put("attachmentName", e.attachmentName)
                        // Null slam values are omitted because deserializeSession decides null by
                        // whether the key is present, not by its value.
                        if (e.slamX != null) put("slamX", e.slamX)
                        if (e.slamY != null) put("slamY", e.slamY)
                        if (e.slamYawDeg != null) put("slamYawDeg", e.slamYawDeg)
                        if (e.slamKeyframeId != null) put("slamKeyframeId", e.slamKeyframeId)
                    }
                )
            }
            root.put("entries", entries)

            val messages = JSONArray()
            for (m in session.messages) {
                // Each of the three message kinds is tagged with a type string that
                // deserializeSession switches on.
                when (m) {
                    is ConversationMessage.User -> {
                        messages.put(
                            JSONObject().apply {
                                put("type", "user")
                                put("text", m.text)
                                if (m.imageBase64Jpeg != null) put("imageBase64Jpeg", m.imageBase64Jpeg)
                            }
                        )
                    }
                    is ConversationMessage.Assistant -> {
                        messages.put(
                            JSONObject().apply {
                                put("type", "assistant")
                                put("text", m.text)
                                val calls = JSONArray()
                                for (c in m.toolCalls) {
                                    calls.put(
                                        JSONObject().apply {
                                            put("id", c.id)
                                            put("name", c.name)
                                            // It is read back with optJSONObject, so it
                                            // round-trips only as a JSON object.
                                            put("arguments", c.arguments)
                                            if (c.extraContent != null) put("extraContent", c.extraContent)
                                        }
                                    )
                                }
                                put("toolCalls", calls)
                            }
                        )
                    }
                    is ConversationMessage.ToolResults -> {
                        messages.put(
                            JSONObject().apply {
                                put("type", "tool_results")
                                val results = JSONArray()
                                for (r in m.results) {
                                    results.put(
                                        JSONObject().apply {
                                            put("toolCallId", r.toolCallId)
                                            put("toolName", r.toolName)
                                            put("text", r.text)
                                            if (r.imageBase64Jpeg != null) put("imageBase64Jpeg", r.imageBase64Jpeg)
                                            put("isError", r.isError)
                                        }
                                    )
                                }
                                put("results", results)
                            }
                        )
                    }
                }
            }
            root.put("messages", messages)

            return root.toString(2)
        }

        /**
         * A lenient inverse of serializeSession: only unparsable text or a non-object element
         * inside entries, messages, toolCalls or results throws, and missing fields get defaults.
         * With forceNewId, or when the stored id is blank, the id is the first 8 characters of a
         * random UUID, such as "3f2a9c1e".
         */
        @Throws(JSONException::class)
        fun deserializeSession(jsonText: String, forceNewId: Boolean = false): ChatSessionData {
            val root = JSONObject(jsonText)
            val id = if (forceNewId) UUID.randomUUID().toString().take(8) else root.optString("id").ifBlank { UUID.randomUUID().toString().take(8) }
            // A blank title is also replaced here, unlike in listSummaries, which uses "New Chat"
            // only when the key is missing.
            val title = root.optString("title", "Imported Chat").ifBlank { "Imported Chat" }
            val updatedAtMs = root.optLong("updatedAtMs", System.currentTimeMillis())

            val entries = mutableListOf<ChatEntry>()
            val eArr = root.optJSONArray("entries")
            if (eArr != null) {
                for (i in 0 until eArr.length()) {
                    val e = eArr.getJSONObject(i)
                    // An unknown or missing role falls back to ASSISTANT instead of failing the
                    // whole load.
                    val role = runCatching { ChatRole.valueOf(e.getString("role")) }.getOrDefault(ChatRole.ASSISTANT)
                    // A missing entry id is made from System.nanoTime() plus the index, which
                    // keeps ids within one load distinct. Optional strings map empty to null, so a
                    // stored empty sender comes back as null. Slam values are checked with has()
                    // because optDouble returns NaN for a missing key.
                    entries.add(
                        ChatEntry(
                            id = e.optLong("id", System.nanoTime() + i),
                            role = role,
                            sender = e.optString("sender").ifEmpty { null },
                            title = e.optString("title").ifEmpty { null },
                            text = e.optString("text", ""),
                            imageBase64Jpeg = e.optString("imageBase64Jpeg").ifEmpty { null },
                            attachmentName = e.optString("attachmentName").ifEmpty { null },
                            slamX = if (e.has("slamX")) e.optDouble("slamX") else null,
                            slamY = if (e.has("slamY")) e.optDouble("slamY") else null,
                            slamYawDeg = if (e.has("slamYawDeg")) e.optDouble("slamYawDeg") else null,
                            slamKeyframeId = e.optString("slamKeyframeId").ifEmpty { null },
                        )
                    )
                }
            }

            val messages = mutableListOf<ConversationMessage>()
            val mArr = root.optJSONArray("messages")
            if (mArr != null) {
                for (i in 0 until mArr.length()) {
                    val m = mArr.getJSONObject(i)
                    // A message with a missing or unrecognised type matches no branch and is
                    // dropped without error.
                    when (m.optString("type")) {
                        "user" -> {
                            messages.add(ConversationMessage.User(
                                text = m.optString("text", ""),
                                imageBase64Jpeg = m.optString("imageBase64Jpeg").ifEmpty { null }
                            ))
                        }
                        "assistant" -> {
                            val calls = mutableListOf<ToolCall>()
                            val cArr = m.optJSONArray("toolCalls")
                            if (cArr != null) {
                                for (j in 0 until cArr.length()) {
                                    val c = cArr.getJSONObject(j)
                                    // Missing or non-object arguments become an empty JSONObject;
                                    // a missing extraContent stays null.
                                    calls.add(ToolCall(
                                        id = c.optString("id"),
                                        name = c.optString("name"),
                                        arguments = c.optJSONObject("arguments") ?: JSONObject(),
                                        extraContent = c.optJSONObject("extraContent"),
                                    ))
                                }
                            }
                            messages.add(ConversationMessage.Assistant(
                                text = m.optString("text", ""),
                                toolCalls = calls
                            ))
                        }
                        "tool_results" -> {
                            val results = mutableListOf<ToolResult>()
                            val rArr = m.optJSONArray("results")
                            if (rArr != null) {
                                for (j in 0 until rArr.length()) {
                                    val r = rArr.getJSONObject(j)
                                    // isError defaults to false when absent.
                                    results.add(ToolResult(
                                        toolCallId = r.optString("toolCallId"),
                                        toolName = r.optString("toolName"),
                                        text = r.optString("text", ""),
                                        imageBase64Jpeg = r.optString("imageBase64Jpeg").ifEmpty { null },
                                        isError = r.optBoolean("isError", false),
                                    ))
                                }
                            }
                            messages.add(ConversationMessage.ToolResults(results))
                        }
                    }
                }
            }

            // Values are trimmed and blank ones dropped, so the map never holds an empty id; keys
            // are kept exactly as written.
            val cliSessionIds = mutableMapOf<String, String>()
            val cliSessObj = root.optJSONObject("cliSessionIds")
            if (cliSessObj != null) {
                val keys = cliSessObj.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val v = cliSessObj.optString(k, "").trim()
                    if (v.isNotEmpty()) cliSessionIds[k] = v
                }
            }

            return ChatSessionData(
                id = id,
                title = title,
                updatedAtMs = updatedAtMs,
                entries = entries,
                messages = messages,
                cliSessionIds = cliSessionIds,
            )
        }
    }
}
