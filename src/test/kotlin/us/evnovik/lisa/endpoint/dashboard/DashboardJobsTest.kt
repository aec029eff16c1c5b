package us.evnovik.lisa.endpoint.dashboard

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.v2.runComposeUiTest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import us.evnovik.lisa.endpoint.R
import us.evnovik.lisa.endpoint.app.EndpointDashboardScreen
import us.evnovik.lisa.endpoint.app.biosig.BiosigGateController
import us.evnovik.lisa.endpoint.stubs.BrainStandIn

/** The dashboard's jobs, run as the app shows it, against the brain stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DashboardJobsTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * Lazy so the fixture is built inside the test, after the rule has created the folder's root.
     */
    private val dash by lazy { DashboardFixture(folder.root) }
    private val owner = BrainStandIn.OWNER

    @After
    fun stopBrain() = dash.stop()

    @Test
    fun shellShowsBrainStateCuratorTabsAndSwitchesTabs() = runComposeUiTest {
        // The token is saved before the screen shows, so the first /me poll is made as the owner.
        dash.store.saveToken(owner.token)
        show(dash) { EndpointDashboardScreen() }
        // The curator tabs appear only once the /me poll has answered.
        waitUntil("curator tabs", 10_000) { hasTab("Control") }
        tab("Search").performClick()
        // Home is gone, so the only connection label left is the top bar's.
        awaitText("Online")
        onNodeWithText("Search query").assertExists()
        tab("Control").performClick()
        awaitText("BRAIN-SERVER")
        tab("Home").performClick()
        awaitText("BRAIN HEALTH")

        tab("Control").performClick()
        dash.brain.down = true
        // Moves the test clock on 7 s so a poll runs while the brain is down.
        mainClock.advanceTimeBy(7_000)
        awaitText("Offline")
        // The brain is back before the token swap, so the next poll reaches /me and sees the other
        // user.
        dash.brain.down = false
        // Another user's token: the next /me poll takes Search and Control away, and the dashboard
        // falls back from Control to Home.
        dash.store.saveToken(BrainStandIn.USER.token)
        mainClock.advanceTimeBy(8_000)
        waitUntil("curator tabs gone", 10_000) { !hasTab("Search") && !hasTab("Control") }
        awaitText("BRAIN HEALTH")
        assertTrue(hasTab("Chat") && hasTab("Live"))
    }

    @Test
    fun homeShowsHealthAndOwnerSavesTokenAndUploadsAvatar() = runComposeUiTest {
        // Opening a session for "ravyn" makes Ravyn the active owner, which the Home screen shows.
        BiosigGateController.onSessionOpened(dash.app, "session-1", "ravyn")
        val image = dash.app.resources.openRawResource(R.drawable.ravyn_crest).use { it.readBytes() }
        show(dash) { EndpointDashboardScreen() }
        awaitText("llama3.1:8b")
        onNodeWithText("Signed in as Ravyn").assertExists()
        onNodeWithText("qwen3:8b").assertDoesNotExist()
        // The unit is switched on after the first health fetch, so "qwen3:8b" appears only once
        // Refresh health fetches again.
        dash.brain.units["qwen38_cpu"] = true
        onNodeWithText("Refresh health").performScrollTo().performClick()
        awaitText("qwen3:8b")

        // Without a saved token the picked image is not sent.
        onNodeWithText("Upload avatar").performScrollTo().performClick()
        dash.pickImage(image)
        awaitText("Owner token required to upload avatar")
        assertTrue(dash.brain.avatars.isEmpty())

        // The token is typed with spaces around it. The assertion below shows they are trimmed
        // before saving.
        onNode(hasSetTextAction()).performTextInput(" ${owner.token} ")
        onNodeWithText("Save token").performClick()
        awaitText("Token saved")
        assertEquals(owner.token, dash.store.token)
        // Once a token is saved, the button reads "Update token". performScrollTo fails if no such
        // node exists.
        onNodeWithText("Update token").performScrollTo()

        onNodeWithText("Upload avatar").performScrollTo().performClick()
        dash.pickImage(image)
        awaitText("Avatar updated")
        // avatars is keyed by username. single() requires exactly one upload, so the refused
        // attempt above sent nothing.
        assertArrayEquals(image, dash.brain.avatars.getValue(owner.username).single().second)

        onNode(hasSetTextAction()).performTextReplacement(BrainStandIn.USER.token)
        onNodeWithText("Update token").performClick()
        waitUntil { dash.store.token == BrainStandIn.USER.token }
        // Clearing the field and pressing Update removes the token, and the button goes back to
        // "Save token".
        onNode(hasSetTextAction()).performTextClearance()
        onNodeWithText("Update token").performClick()
        awaitText("Token cleared")
        assertNull(dash.store.token)
        onNodeWithText("Save token").assertExists()
    }

    @Test
    fun searchShowsWebAndDarkwebHitsAndOpensOne() = runComposeUiTest {
        folder.newFolder("web", "news.example").resolve("fleet.txt")
            .writeText("LISA fleet report\nThe fleet answered every ping today.\n")
        folder.newFolder("darkweb", "market.onion").resolve("dump.txt")
            .writeText("Fleet dump for sale\nA fleet credential dump was posted.\n")
        dash.store.saveToken(owner.token)
        show(dash) { EndpointDashboardScreen() }
        waitUntil("curator tabs", 10_000) { hasTab("Search") }
        tab("Search").performClick()
        // Matched by substring because the label carries the scope, which changes with the
        // selected chip.
        val searchButton = onNodeWithText("POST /search", substring = true)

        // With an empty query, the screen asks for one instead of sending.
        searchButton.performClick()
        awaitText("Enter a query")
        onNode(hasSetTextAction()).performTextInput("fleet")
        searchButton.performClick()
        awaitText("LISA fleet report")
        onNodeWithText("https://news.example/fleet.txt").assertExists()
        onNodeWithText("Darkweb").performClick()
        onNodeWithText("POST /search · scope=darkweb").performClick()
        awaitText("Fleet dump for sale")
        onNodeWithText("LISA fleet report").assertDoesNotExist()

        // Only the darkweb hit is listed now, so this is the single Open button.
        onNode(hasText("Open") and hasClickAction()).performClick()
        val opened = shadowOf(dash.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("http://market.onion/dump.txt", opened.dataString)

        // A token the brain no longer accepts: its message, and the token card opens again.
        onNodeWithText("Curator/owner token required for POST /search.").assertDoesNotExist()
        // The token is saved straight to the store, bypassing the token card.
        dash.store.saveToken("revoked-token")
        searchButton.performClick()
        awaitText("Invalid token — paste owner token on Home or Control")
        onNodeWithText("Curator/owner token required for POST /search.").assertExists()
    }

    @Test
    fun controlShowsFleetRunsActionsAndGatesDestructiveAndHoldActions() = runComposeUiTest {
        BiosigGateController.onSessionOpened(dash.app, "session-1", "ravyn")
        dash.store.saveToken(owner.token)
        show(dash) { EndpointDashboardScreen() }
        waitUntil("curator tabs", 10_000) { hasTab("Control") }
        tab("Control").performClick()
        awaitText("BRAIN-SERVER")
        onNodeWithText("QWEN38").assertExists()

        onNode(hasText("fleet-ping") and hasClickAction()).performScrollTo().performClick()
        awaitText("fleet-ping: pong #1: 2/3 units active")

        // Ravyn holds no DESTROY; Odinn does.
        val restartFleet = onNode(hasText("fleet-restart") and hasClickAction())
        restartFleet.performScrollTo().performClick()
        awaitText("Refused: Ravyn may not run destructive actions.")
        // A new session switches the active owner to Odinn, and the same button is pressed again.
        BiosigGateController.onSessionOpened(dash.app, "session-2", "odinn")
        restartFleet.performClick()
        awaitText("fleet-restart: fleet restarted: 3 units active")

        // A hold action runs only once the press has lasted 1.2 s; the actions card lists the same
        // name first, so the button is the last node with it.
        val restartBrain = onAllNodesWithText("restart-brain").onLast().performScrollTo()
        // The first press lasts 600 ms, under the 1.2 s hold, so nothing runs.
        restartBrain.performTouchInput { down(center) }
        mainClock.advanceTimeBy(600)
        restartBrain.performTouchInput { up() }
        // The second press lasts 1.3 s, past the hold, so the action runs.
        restartBrain.performTouchInput { down(center) }
        mainClock.advanceTimeBy(1_300)
        restartBrain.performTouchInput { up() }
        awaitText("restart-brain: brain restarted (2)")
        // The list shows that the short press and the refused fleet-restart ran nothing.
        assertEquals(listOf("fleet-ping", "fleet-restart", "restart-brain"), dash.brain.actionsRun)
    }
}
