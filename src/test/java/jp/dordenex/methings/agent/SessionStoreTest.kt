/*
 * Checks SessionStore, which keeps each ChatSessionData as its own JSON file under sessions/ in
 * filesDir, plus the last active session id. Summaries are listed newest first by updatedAtMs.
 * Export gives a session's JSON, and import stores it under a fresh id. A round trip of every
 * entry and message field is compared after reload. File names are sanitised from session ids,
 * broken files are skipped when listing, and the lenient deserializer fills in defaults.
 */
package jp.dordenex.methings.agent

import android.app.Application
import java.io.File
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun sessionsAreSavedListedNewestFirstExportedAndImported() {
        val store = SessionStore(context)
        store.saveSession(ChatSessionData(id = "old", title = "Old", updatedAtMs = 1_000))
        store.saveSession(
            ChatSessionData(
                id = "new", title = "Blink LED", updatedAtMs = 2_000,
                entries = listOf(ChatEntry(id = 1, role = ChatRole.USER, text = "blink it")),
            )
        )
        // The order comes from updatedAtMs: 2_000 sorts ahead of 1_000.
        assertEquals(listOf("new", "old"), store.listSummaries().map { it.id })
        // messageCount counts the chat entries; this session has one entry and no messages.
        assertEquals(1, store.listSummaries().first().messageCount)

        val exported = store.exportSessionJson("new")!!
        val imported = store.importSessionJson(exported)
        // An import gets a new id, so it never overwrites the session it was exported from.
        assertNotEquals("new", imported.id)
        assertEquals("Blink LED", imported.title)
        // The imported copy is listed ahead of both sessions, so it sorts as newer than
        // updatedAtMs 2_000.
        assertEquals(listOf(imported.id, "new", "old"), store.listSummaries().map { it.id })
        assertEquals("blink it", store.loadSession(imported.id)!!.entries.single().text)

        store.deleteSession("old")
        // A deleted session exports as null rather than throwing.
        assertNull(store.exportSessionJson("old"))
        store.setLastActiveSessionId("new")
        // The last active id must survive a new store instance, so it is persisted and not only
        // held in memory.
        assertEquals("new", SessionStore(context).getLastActiveSessionId())
    }

    @Test
    fun everyFieldSurvivesSaveAndLoad() {
        // Every optional ChatEntry field is set, including the slam pose and keyframe, and the
        // ToolCall carries extraContent, so that a dropped field would show up as a mismatch.
        val session = ChatSessionData(
            id = "full", title = "All fields", updatedAtMs = 5,
            entries = listOf(
                ChatEntry(id = 7, role = ChatRole.TOOL, sender = "@pc", title = "camera_capture", text = "shot",
                    imageBase64Jpeg = "AAAA", attachmentName = "a.jpg", slamX = 1.5, slamY = -2.0, slamYawDeg = 90.0,
                    slamKeyframeId = "pkf_3"),
            ),
            messages = listOf(
                ConversationMessage.User("hi", "BBBB"),
                ConversationMessage.Assistant("calling", listOf(
                    ToolCall("c1", "sensor_read", JSONObject().put("type", "accel"), JSONObject().put("sig", "x")),
                )),
                ConversationMessage.ToolResults(listOf(ToolResult("c1", "sensor_read", "failed", null, isError = true))),
            ),
            cliSessionIds = mapOf("claude" to "sess-1"),
        )
        val store = SessionStore(context)
        store.saveSession(session)
        val loaded = store.loadSession("full")!!
        // Entries and the cliSessionIds map compare by value.
        assertEquals(session.entries, loaded.entries)
        assertEquals(session.cliSessionIds, loaded.cliSessionIds)
        assertEquals(session.messages[0], loaded.messages[0])
        // The assistant's ToolCall is checked field by field, because its arguments and
        // extraContent are JSONObjects, and those do not compare by content.
        val call = (loaded.messages[1] as ConversationMessage.Assistant).toolCalls.single()
        assertEquals("accel", call.arguments.getString("type"))
        assertEquals("x", call.extraContent!!.getString("sig"))
        // The tool result has a null image and isError = true, so both of those must round-trip
        // too.
        assertEquals(session.messages[2], loaded.messages[2])
    }

    @Test
    fun oddIdsBadFilesAndBadImportsAreHandled() {
        val store = SessionStore(context)
        // The file name replaces each character of "../" with "_", giving ___escape.json, so the
        // file stays inside sessions/. The listing still reports the original id.
        store.saveSession(ChatSessionData(id = "../escape", title = "t"))
        assertTrue(File(context.filesDir, "sessions/___escape.json").exists())
        File(context.filesDir, "sessions/broken.json").writeText("{not json")
        // The unparsable broken.json is skipped when listing, not reported and not thrown.
        assertEquals(listOf("../escape"), store.listSummaries().map { it.id })

        // A JSON array where an object is expected makes the import throw JSONException.
        assertThrows(JSONException::class.java) { store.importSessionJson("[]") }
        // Lenient parsing rules: a blank title becomes "Imported Chat", an unknown role falls back
        // to ASSISTANT, and a missing id is replaced by a generated 8-character one.
        val lenient = SessionStore.deserializeSession("""{"title":" ","entries":[{"role":"ROBOT","text":"x"}]}""")
        assertEquals("Imported Chat", lenient.title)
        assertEquals(ChatRole.ASSISTANT, lenient.entries.single().role)
        assertEquals(8, lenient.id.length)
    }
}
