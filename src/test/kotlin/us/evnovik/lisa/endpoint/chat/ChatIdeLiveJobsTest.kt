package us.evnovik.lisa.endpoint.chat

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.v2.runComposeUiTest
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import us.evnovik.lisa.endpoint.app.EndpointDashboardScreen
import us.evnovik.lisa.endpoint.dashboard.DashboardFixture
import us.evnovik.lisa.endpoint.dashboard.awaitText
import us.evnovik.lisa.endpoint.dashboard.show
import us.evnovik.lisa.endpoint.dashboard.tab
import us.evnovik.lisa.endpoint.stubs.BrainStandIn

/** The Chat tab with its IDE, and the Live tab, used as the dashboard shows them. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ChatIdeLiveJobsTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * The fixture is lazy so it is built only after the TemporaryFolder rule has created its root.
     */
    private val dash by lazy { DashboardFixture(folder.root) }
    private val context: Context get() = dash.app
    /**
     * The IDE browses this same temporary root handed to the fixture.
     */
    private val workspace: File get() = folder.root
    private val brain get() = dash.brain
    private val tokenStore get() = dash.store

    @After
    fun stop() = dash.stop()

    /**
     * Every test shows the full dashboard and reaches its screen through the tab, as a user would.
     */
    private fun ComposeUiTest.openTab(label: String) {
        show(dash) { EndpointDashboardScreen() }
        tab(label).performClick()
    }

    private fun ComposeUiTest.awaitPart(text: String) = awaitText(text, substring = true)

    private fun ComposeUiTest.send(message: String) {
        // The first text field is the chat input; inside the IDE, index 0 is the search box and
        // index 1 is the editor.
        onAllNodes(hasSetTextAction()).onFirst().performTextInput(message)
        onNodeWithText("SEND").performClick()
    }

    @Test
    fun chatSendsMessagesAndStartsNewConversations() = runComposeUiTest {
        tokenStore.saveToken(BrainStandIn.OWNER.token)
        openTab("Chat")
        val first = tokenStore.getConversationId()
        send("hello lisa")
        // The brain echoes the message number and the conversation id, which proves the stored id
        // was sent.
        awaitPart("You said: \"hello lisa\" (message 1 in conversation $first)")
        send("second one")
        awaitPart("(message 2 in conversation $first).\nBefore that you said: \"hello lisa\"")
        onNodeWithText("hello lisa", substring = false).assertExists()
        // NEW replaces the stored conversation id and clears the messages on screen.
        onNodeWithText("NEW").performClick()
        val second = tokenStore.getConversationId()
        assertNotEquals(first, second)
        awaitPart("Conversation $second")
        assertTrue(onAllNodesWithText("You said", substring = true).fetchSemanticsNodes().isEmpty())
        send("fresh start")
        awaitPart("(message 1 in conversation $second)")
        // Under the new id the brain holds only the message sent after NEW.
        assertEquals(listOf("fresh start"), brain.conversations[second])
    }

    @Test
    fun chatWithoutATokenSaysSoAndSendsNothing() = runComposeUiTest {
        openTab("Chat")
        awaitPart("Owner token required")
        send("anyone there?")
        waitForIdle()
        // Without a token nothing reaches the brain, but the typed text stays in the input.
        assertTrue(brain.conversations.isEmpty())
        onNodeWithText("anyone there?").assertExists()
    }

    @Test
    fun ideOpenedFromTheChatBrowsesEditsSearchesAndAppliesFixes() = runComposeUiTest {
        val main = File(workspace, "src/Main.kt").apply { parentFile.mkdirs(); writeText("fun main() {\n    println(\"hello\")\n}\n") }
        val strings = File(workspace, "src/util/Strings.kt").apply { parentFile.mkdirs(); writeText("val greeting = \"needle here\"\n") }
        File(workspace, "README.md").writeText("# Demo\n")
        tokenStore.saveToken(BrainStandIn.OWNER.token)
        openTab("Chat")
        // Folders start collapsed and are marked "▸"; each tree level indents file names by two
        // spaces.
        fun openMainKt() {
            onNodeWithText("IDE").performClick()
            awaitPart("README.md")
            onNodeWithText("▸ src").performClick()
            awaitPart("  Main.kt")
            onNodeWithText("  Main.kt").performClick()
            awaitPart("Opened src/Main.kt")
        }
        openMainKt()
        // SAVE writes to disk asynchronously, so the test waits for the file content to change.
        onAllNodes(hasSetTextAction())[1].performTextReplacement("fun main() = Unit\n")
        onNodeWithText("SAVE").performClick()
        waitUntil(timeoutMillis = 10_000) { main.readText() == "fun main() = Unit\n" }

        onAllNodes(hasSetTextAction())[0].performTextInput("needle")
        onNodeWithText("FIND").performClick()
        awaitPart("src/util/Strings.kt")
        onAllNodesWithText("src/util/Strings.kt").onFirst().performClick()
        awaitPart("Opened src/util/Strings.kt")
        // A long press on the path offers COPY, which copies the file's content, not its path.
        onAllNodesWithText("src/util/Strings.kt").onFirst().performTouchInput { longClick() }
        onNodeWithText("COPY").performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("val greeting = \"needle here\"\n", clipboard.primaryClip?.getItemAt(0)?.text.toString())

        // SEND TO LISA returns to the chat with the file; a second file joins it.
        onNodeWithText("SEND TO LISA").performClick()
        awaitPart("Workspace files: src/util/Strings.kt")
        openMainKt()
        onNodeWithText("SEND TO LISA").performClick()
        // Sent files add up in the order they were sent.
        awaitPart("Workspace files: src/util/Strings.kt, src/Main.kt")
        send("replace needle with thread")
        // Both files end in a newline, so each one counts as 2 lines.
        awaitPart("Files: src/util/Strings.kt (2 lines), src/Main.kt (2 lines)")

        // APPLY FIX writes both fenced files and opens the first in place of the open Main.kt.
        openMainKt()
        onNodeWithText("APPLY FIX").performClick()
        awaitPart("Applied 2 file(s)")
        // Fenced bodies are written without a trailing newline.
        assertEquals("val greeting = \"thread here\"", strings.readText())
        assertEquals("fun main() = Unit", main.readText())
        // After APPLY FIX the editor holds Strings.kt, so this save changes only that file.
        onAllNodes(hasSetTextAction())[1].performTextReplacement("val greeting = \"fixed\"")
        onNodeWithText("SAVE").performClick()
        waitUntil(timeoutMillis = 10_000) { strings.readText() == "val greeting = \"fixed\"" }
        assertEquals("fun main() = Unit", main.readText())

        onNodeWithText("CLOSE").performClick()
        // CLOSE goes back to the chat, which still offers IDE.
        awaitPart("Conversation ")
        onNodeWithText("IDE").assertExists()
    }

    @Test
    fun liveShowsTermsUntilAcceptedSavesSwitchesAndLocksAndEndsTheSession() = runComposeUiTest {
        tokenStore.saveToken(BrainStandIn.OWNER.token)
        // The session is opened before the tab so the Live list shows it.
        val session = brain.openSession("wren", "odinn")
        openTab("Live")
        awaitPart(brain.tosText)
        onNodeWithText("Accept").performClick()
        // The terms leave the screen only after the brain records the acceptance.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(brain.tosText).fetchSemanticsNodes().isEmpty() }
        assertEquals(brain.tosVersion, brain.tosAccepted["odinn"]?.first)

        onNodeWithText("Auto-accept").performClick()
        waitUntil(timeoutMillis = 10_000) { brain.prefs["odinn"]?.autoAccept == true }
        onNodeWithText("Video opt-in").performClick()
        waitUntil(timeoutMillis = 10_000) { brain.prefs["odinn"]?.videoOptIn == true }
        // The second toggle's save leaves autoAccept as the first one set it.
        assertEquals(true, brain.prefs["odinn"]?.autoAccept)

        // The session card sits below the fold, so each check scrolls to it first.
        onNodeWithText("Wren").performScrollTo().assertExists()
        onNodeWithText("wren → odinn").performScrollTo().assertExists()
        onNodeWithText("Lock").performScrollTo().performClick()
        awaitPart("LOCKED · LIVE")
        assertEquals("locked", session.mode)
        onNodeWithText("End").performScrollTo().performClick()
        awaitPart("No active session")
        assertEquals("ended", session.state)
    }
}
