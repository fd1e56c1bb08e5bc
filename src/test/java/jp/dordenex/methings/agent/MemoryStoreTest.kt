/*
 * Checks MemoryStore, a key/value fact list that is saved to memory.json in filesDir and read back
 * whenever a store is constructed. Building a second MemoryStore over the same context is how
 * persistence is checked. The tests also cover newest-first ordering by update time, trimming of
 * keys and values, replacing a duplicate key, the 50-fact cap in the system prompt text, and
 * treating an unreadable file as an empty list.
 */
package jp.dordenex.methings.agent

import android.app.Application
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MemoryStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun factsAreSavedNewestFirstDeletedAndKeptInTheirFile() {
        val store = MemoryStore(context)
        store.save("board", "M5Stack Core2")
        // The sleep gives the second save a later timestamp, and the newest-first order checked
        // below depends on that.
        Thread.sleep(5)
        // Both the key and the value are trimmed, so " owner " is stored as "owner" and " Aiko "
        // as "Aiko".
        store.save(" owner ", " Aiko ")
        assertEquals(listOf("owner", "board"), store.items.value.map { it.key })
        assertEquals("Aiko", store.items.value.first().value)

        assertTrue(store.delete("board"))
        val reloaded = MemoryStore(context)
        // A new store rereads the file, so the deletion must already have been written to disk.
        assertEquals(listOf("owner" to "Aiko"), reloaded.items.value.map { it.key to it.value })
        assertTrue(File(context.filesDir, "memory.json").readText().contains("\"owner\""))
    }

    @Test
    fun keysStayUniqueAndBadInputIsRefused() {
        val store = MemoryStore(context)
        store.save("baud", "9600")
        Thread.sleep(5)
        // After trimming, "baud " is the same key as "baud", so the old value is replaced and no
        // second entry appears.
        store.save("baud ", "115200")
        assertEquals(listOf("baud" to "115200"), store.items.value.map { it.key to it.value })
        assertThrows(IllegalArgumentException::class.java) { store.save("  ", "x") }
        assertFalse(store.delete("missing"))
        store.clearAll()
        // After clearAll, a freshly loaded store formats its prompt as the empty string.
        assertEquals("", MemoryStore(context).formatForSystemPrompt())
    }

    @Test
    fun promptListsAtMostFiftyFactsAndACorruptFileStartsEmpty() {
        // The file holds 60 facts with updatedAtMs values from 1 to 60, so fact k60 is the newest.
        File(context.filesDir, "memory.json").writeText(
            (1..60).joinToString(",", "[", "]") { """{"key":"k$it","value":"v$it","updatedAtMs":$it}""" }
        )
        val prompt = MemoryStore(context).formatForSystemPrompt()
        assertTrue(prompt.contains("- k60: v60\n"))
        assertTrue(prompt.contains("- k11: v11\n"))
        // Only the 50 newest facts are listed: k60 down to k11. Fact k10 would be the 51st, so it
        // and all older ones are dropped.
        assertFalse(prompt.contains("- k10: v10\n"))

        // Truncated JSON loads as an empty list rather than throwing from the constructor.
        File(context.filesDir, "memory.json").writeText("[{\"key\":")
        assertTrue(MemoryStore(context).items.value.isEmpty())
    }
}
