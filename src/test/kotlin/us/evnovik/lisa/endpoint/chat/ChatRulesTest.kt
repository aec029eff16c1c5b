package us.evnovik.lisa.endpoint.chat

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import us.evnovik.lisa.endpoint.app.brain.LiveSession
import us.evnovik.lisa.endpoint.app.brain.OwnerTokenStore
import us.evnovik.lisa.endpoint.app.brain.WorkspaceTreeEntry
import us.evnovik.lisa.endpoint.app.buildTreeRows
import us.evnovik.lisa.endpoint.app.endLiveSession
import us.evnovik.lisa.endpoint.app.endLiveSessionAndReset
import us.evnovik.lisa.endpoint.app.lockLiveSession
import us.evnovik.lisa.endpoint.app.parsePathFences
import us.evnovik.lisa.endpoint.stubs.BrainStandIn

@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    @Test
    fun fencesGiveTheirPathsAndBodies() {
        val reply = """
            Here is the fix.
            ```kotlin file:src/A.kt
            fun a() = 1
            ```
            ```ts
            // path: ././web/b.ts
            export const b = 2

            ```
            ```python
            print("no path here")
            ```
            ```kotlin
            // adds one
            fun inc(x: Int) = x + 1
            ```
            ```kotlin main.kt
            fun main() {}
            ```
        """.trimIndent()
        // A fence counts only if it names a path, in a "file:" label, in a "// path:" first line,
        // or as a second label word; the python and "// adds one" fences have no path and are
        // skipped.
        assertEquals(
            listOf(
                "src/A.kt" to "fun a() = 1",
                // The label line is stripped, "./" prefixes dropped, and only the last newline.
                "web/b.ts" to "export const b = 2\n",
                "main.kt" to "fun main() {}",
            ),
            parsePathFences(reply),
        )
        // Blank text gives no fences.
        assertEquals(emptyList<Pair<String, String>>(), parsePathFences("  "))
        // A fence written on one line has no body line, so nothing is found.
        assertEquals(emptyList<Pair<String, String>>(), parsePathFences("```kotlin fun x() = 1```"))
    }

    @Test
    fun treeRowsDescendOnlyIntoExpandedFolders() {
        // Size and the last field play no part in the rows.
        fun e(path: String, type: String) = WorkspaceTreeEntry(path, path.substringAfterLast('/'), type, 0, null)
        val children = mapOf(
            "" to listOf(e("src", "dir"), e("docs", "dir"), e("README.md", "file")),
            "src" to listOf(e("src/app", "dir"), e("src/Main.kt", "file")),
            "src/app" to listOf(e("src/app/App.kt", "file")),
            "docs" to listOf(e("docs/notes.txt", "file")),
        )
        // Children follow their parent depth-first, in map order; each level adds 1 to the indent.
        val rows = buildTreeRows(children, mapOf("" to true, "src" to true, "src/app" to true, "docs" to false))
        assertEquals(
            listOf("src" to 0, "src/app" to 1, "src/app/App.kt" to 2, "src/Main.kt" to 1, "docs" to 0, "README.md" to 0),
            rows.map { it.entry.path to it.indent },
        )
        // A folder with no expanded entry counts as collapsed.
        assertEquals(listOf("src", "docs", "README.md"), buildTreeRows(children, emptyMap()).map { it.entry.path })
    }

    @Test
    fun aSessionWithABlankIdIsNeitherLockedNorEnded() = runBlocking {
        // Each run has its own brain and temporary directory, and finally stops the brain even
        // when a check fails.
        val brain = BrainStandIn(java.nio.file.Files.createTempDirectory("ws").toFile()).start()
        try {
            val tokenStore = OwnerTokenStore(RuntimeEnvironment.getApplication())
            tokenStore.saveBaseUrl(brain.baseUrl)
            tokenStore.saveToken(BrainStandIn.OWNER.token)
            // The blank id is the only reason these calls should do nothing.
            val blank = LiveSession("", "owner", "mira", "ptt", "active", false, false)
            val status = mutableStateOf("")
            val session = mutableStateOf<LiveSession?>(blank)
            val locked = mutableStateOf(true)
            val holding = mutableStateOf(true)
            // None of the three calls changes the session, the status, or the locked and holding
            // flags.
            lockLiveSession(tokenStore, status, session)
            endLiveSession(tokenStore, status, session)
            endLiveSessionAndReset(tokenStore, status, session, locked, holding)
            assertEquals(blank, session.value)
            assertEquals("", status.value)
            assertTrue(locked.value && holding.value)
            // No lock or end request reaches the brain for a blank id.
            assertEquals(emptyList<String>(), brain.requests.filter { it.startsWith("POST /live/sessions") })
        } finally {
            brain.stop()
        }
    }
}
