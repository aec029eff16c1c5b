package us.evnovik.lisa.endpoint.chat

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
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
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import us.evnovik.lisa.endpoint.app.brain.OwnerTokenStore
import us.evnovik.lisa.endpoint.stubs.BrainStandIn

/** The Chat tab with its IDE, and the Live tab, used as the dashboard shows them. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ChatIdeLiveJobsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val workspace: File = Files.createTempDirectory("ws").toFile()
    private val brain = BrainStandIn(workspace).start()
    private val tokenStore = OwnerTokenStore(context).apply { saveBaseUrl(brain.baseUrl) }

    @After
    fun stop() {
        brain.stop()
        workspace.deleteRecursively()
    }

    private fun ComposeUiTest.openTab(label: String) {
        // Compose's test host composes on its own UI thread; the app's toasts need a looper there,
        // as the Android main thread has.
        runOnUiThread { if (Looper.myLooper() == null) Looper.prepare() }
        setContent { CompositionLocalProvider(LocalContext provides context) { if (label == "Chat") us.evnovik.lisa.endpoint.app.ChatScreen(tokenStore) else us.evnovik.lisa.endpoint.app.LiveScreen(tokenStore) } }
        //onNodeWithText(label).performClick()
    }

    private fun ComposeUiTest.awaitText(text: String) =
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun ComposeUiTest.send(message: String) {
        onAllNodes(hasSetTextAction()).onFirst().performTextInput(message)
        onNodeWithText("SEND").performClick()
    }

    @Test
    fun chatSendsMessagesAndStartsNewConversations() = runComposeUiTest {
        tokenStore.saveToken(BrainStandIn.OWNER.token)
        openTab("Chat")
        val first = tokenStore.getConversationId()
        send("hello lisa")
        awaitText("You said: \"hello lisa\" (message 1 in conversation $first)")
        send("second one")
        awaitText("(message 2 in conversation $first).\nBefore that you said: \"hello lisa\"")
        onNodeWithText("hello lisa", substring = false).assertExists()
        onNodeWithText("NEW").performClick()
        val second = tokenStore.getConversationId()
        assertNotEquals(first, second)
        awaitText("Conversation $second")
        assertTrue(onAllNodesWithText("You said", substring = true).fetchSemanticsNodes().isEmpty())
        send("fresh start")
        awaitText("(message 1 in conversation $second)")
        assertEquals(listOf("fresh start"), brain.conversations[second])
    }

    @Test
    fun chatWithoutATokenSaysSoAndSendsNothing() = runComposeUiTest {
        openTab("Chat")
        awaitText("Owner token required")
        send("anyone there?")
        waitForIdle()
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
        fun openMainKt() {
            onNodeWithText("IDE").performClick()
            awaitText("README.md")
            onNodeWithText("▸ src").performClick()
            awaitText("  Main.kt")
            onNodeWithText("  Main.kt").performClick()
            awaitText("Opened src/Main.kt")
        }
        openMainKt()
        onAllNodes(hasSetTextAction())[1].performTextReplacement("fun main() = Unit\n")
        onNodeWithText("SAVE").performClick()
        waitUntil(timeoutMillis = 10_000) { main.readText() == "fun main() = Unit\n" }

        onAllNodes(hasSetTextAction())[0].performTextInput("needle")
        onNodeWithText("FIND").performClick()
        awaitText("src/util/Strings.kt")
        onAllNodesWithText("src/util/Strings.kt").onFirst().performClick()
        awaitText("Opened src/util/Strings.kt")
        onAllNodesWithText("src/util/Strings.kt").onFirst().performTouchInput { longClick() }
        onNodeWithText("COPY").performClick()
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("val greeting = \"needle here\"\n", clipboard.primaryClip?.getItemAt(0)?.text.toString())

        // SEND TO LISA returns to the chat with the file; a second file joins it.
        onNodeWithText("SEND TO LISA").performClick()
        awaitText("Workspace files: src/util/Strings.kt")
        openMainKt()
        onNodeWithText("SEND TO LISA").performClick()
        awaitText("Workspace files: src/util/Strings.kt, src/Main.kt")
        send("replace needle with thread")
        awaitText("Files: src/util/Strings.kt (2 lines), src/Main.kt (2 lines)")

        // APPLY FIX writes both fenced files and opens the first in place of the open Main.kt.
        openMainKt()
        onNodeWithText("APPLY FIX").performClick()
        awaitText("Applied 2 file(s)")
        assertEquals("val greeting = \"thread here\"", strings.readText())
        assertEquals("fun main() = Unit", main.readText())
        onAllNodes(hasSetTextAction())[1].performTextReplacement("val greeting = \"fixed\"")
        onNodeWithText("SAVE").performClick()
        waitUntil(timeoutMillis = 10_000) { strings.readText() == "val greeting = \"fixed\"" }
        assertEquals("fun main() = Unit", main.readText())

        onNodeWithText("CLOSE").performClick()
        awaitText("Conversation ")
        onNodeWithText("IDE").assertExists()
    }

    @Test
    fun liveShowsTermsUntilAcceptedSavesSwitchesAndLocksAndEndsTheSession() = runComposeUiTest {
        tokenStore.saveToken(BrainStandIn.OWNER.token)
        val session = brain.openSession("wren", "odinn")
        openTab("Live")
        awaitText(brain.tosText)
        onNodeWithText("Accept").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(brain.tosText).fetchSemanticsNodes().isEmpty() }
        assertEquals(brain.tosVersion, brain.tosAccepted["odinn"]?.first)

        onNodeWithText("Auto-accept").performClick()
        waitUntil(timeoutMillis = 10_000) { brain.prefs["odinn"]?.autoAccept == true }
        onNodeWithText("Video opt-in").performClick()
        waitUntil(timeoutMillis = 10_000) { brain.prefs["odinn"]?.videoOptIn == true }
        assertEquals(true, brain.prefs["odinn"]?.autoAccept)

        onNodeWithText("Wren").performScrollTo().assertExists()
        onNodeWithText("Lock").performScrollTo().performClick()
        awaitText("LOCKED · LIVE")
        assertEquals("locked", session.mode)
        onNodeWithText("End").performScrollTo().performClick()
        awaitText("No active session")
        assertEquals("ended", session.state)
    }
}
