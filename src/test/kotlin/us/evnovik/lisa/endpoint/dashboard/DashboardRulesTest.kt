package us.evnovik.lisa.endpoint.dashboard

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import us.evnovik.lisa.endpoint.app.ControlScreen
import us.evnovik.lisa.endpoint.app.HomeScreen
import us.evnovik.lisa.endpoint.app.SearchScreen
import us.evnovik.lisa.endpoint.stubs.BrainStandIn

/** The rules the dashboard's screens rest on: missing and refused tokens, failed calls, brain states. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DashboardRulesTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * Lazy so the fixture is built after the rule has created the folder's root.
     */
    private val dash by lazy { DashboardFixture(folder.root) }

    @After
    fun stopBrain() = dash.stop()

    @Test
    fun searchAsksForATokenBeforeSendingAndShowsTheBrainsNote() = runComposeUiTest {
        // The screen is shown alone with no token saved.
        show(dash) { SearchScreen(dash.store) }
        val tokenField = onNode(hasSetTextAction() and hasText("Owner token"))
        tokenField.assertExists()
        onNode(hasSetTextAction() and hasText("Search query")).performTextInput("zebra")
        onNodeWithText("POST /search · scope=web").performClick()
        // The message comes from the screen itself, before any request is sent.
        awaitText("Owner/curator token required for Search")

        tokenField.performTextInput(BrainStandIn.OWNER.token)
        onNodeWithText("Save token").performClick()
        // Once a token is saved, the field is hidden.
        tokenField.assertDoesNotExist()
        onNodeWithText("POST /search · scope=web").performClick()
        // With a token, the brain answers, and its note for no hits is shown.
        awaitText("No web results for \"zebra\"")
    }

    @Test
    fun controlReopensTheTokenFieldOnlyForARejectedToken() = runComposeUiTest {
        show(dash) { ControlScreen(dash.store) }
        // No token: nothing is fetched until asked, then the field's reason shows.
        onNodeWithText("Refresh fleet", substring = true).performClick()
        awaitText("Owner token required for fleet")

        val tokenField = onNode(hasSetTextAction())
        tokenField.performTextInput(BrainStandIn.USER.token)
        onNodeWithText("Save token").performClick()
        // A valid token the brain refuses keeps the field closed and offers "Replace token"
        // instead.
        awaitText("Curator only")
        onNodeWithText("Replace token", substring = true).assertExists()
        // Without a fleet the default actions show; the brain's refusal of one becomes its status.
        onNode(hasText("fleet-ping") and hasClickAction()).performScrollTo().performClick()
        // "Curator only" shows twice: once for the fleet and once as the action's status.
        waitUntil("refusal shown twice") { onAllNodesWithText("Curator only").fetchSemanticsNodes().size == 2 }

        onNodeWithText("Replace token", substring = true).performClick()
        tokenField.performTextReplacement("revoked-token")
        onNodeWithText("Save token").performClick()
        // An invalid token, unlike a refused one, reopens the field.
        awaitText("Invalid token — paste owner token on Home or Control")
        tokenField.assertExists()

        tokenField.performTextReplacement(BrainStandIn.OWNER.token)
        onNodeWithText("Save token").performClick()
        awaitText("BRAIN-SERVER")
        onNode(hasText("fleet-restart") and hasClickAction()).assertExists()
        // Empty: the refused fleet-ping was not run by the brain.
        assertTrue(dash.brain.actionsRun.isEmpty())
    }

    @Test
    fun homeTellsADownBrainFromADegradedOne() = runComposeUiTest {
        // The brain is down before the screen shows, so the first health fetch fails.
        dash.brain.down = true
        show(dash) { HomeScreen(dash.store) }
        awaitText("Brain is down")
        onNodeWithText("Offline").assertExists()
        onNodeWithText("unreachable").assertExists()

        dash.brain.down = false
        // With the brain up but one unit off, the status is degraded, not down. "Offline" still
        // shows.
        dash.brain.units["brain_server"] = false
        onNodeWithText("Refresh health").performScrollTo().performClick()
        awaitText("Brain status: degraded")
        onNodeWithText("Offline").assertExists()
        onNodeWithText("Brain is down").assertDoesNotExist()
    }
}
