package us.evnovik.lisa.endpoint.views

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.speech.RecognizerIntent
import java.nio.file.Files
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.ComposeUiTest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import us.evnovik.lisa.endpoint.app.EndpointDashboardScreen
import us.evnovik.lisa.endpoint.app.brain.OwnerTokenStore
import us.evnovik.lisa.endpoint.app.calculateDeviceHealthScore
import us.evnovik.lisa.endpoint.core.EndpointTestSupport
import us.evnovik.lisa.endpoint.core.service.EndpointSupervisorService
import us.evnovik.lisa.endpoint.models.EndpointRuntimeSnapshot
import us.evnovik.lisa.endpoint.models.EndpointRuntimeState
import us.evnovik.lisa.endpoint.storage.CreatorPlaybookStore
import us.evnovik.lisa.endpoint.storage.EndpointSessionStore
import us.evnovik.lisa.endpoint.storage.LisaVoiceProfileStore
import us.evnovik.lisa.endpoint.storage.OwnerControlStore
import us.evnovik.lisa.endpoint.stubs.BrainStandIn
import us.evnovik.lisa.endpoint.stubs.GatewayStandIn
import us.evnovik.lisa.endpoint.sync.GatewayClient

/** The endpoint views' jobs, each through the dashboard's Control tab as a curator sees it. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class EndpointViewsJobsTest {
    /**
     * A new instance per test, so each test gets its own gateway and brain, started here and
     * stopped in stop().
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val gateway = GatewayStandIn().start()
    private val brain = BrainStandIn(Files.createTempDirectory("brain-ws").toFile()).start()
    /**
     * Kept so stop() can destroy every supervisor a test starts.
     */
    private val services = mutableListOf<org.robolectric.android.controller.ServiceController<EndpointSupervisorService>>()

    @After
    fun stop() {
        services.forEach { it.destroy() }
        gateway.stop()
        brain.stop()
    }

    /** The endpoint agent started against the stand-in, after its first sync. */
    private fun startAgent(): EndpointRuntimeSnapshot {
        EndpointTestSupport.configure(context, gateway.baseUrl)
        services += Robolectric.buildService(EndpointSupervisorService::class.java).create()
        // The tests take deviceId from this snapshot with !!, so a sync without one fails there.
        return EndpointTestSupport.awaitState { it.syncCycleCount >= 1 && it.policyLoaded }
    }

    /** The dashboard as the app shows a curator, on the Control tab, with one of its views chosen. */
    private fun ComposeUiTest.showControlView(view: String) {
        // Saved before setContent so the dashboard's first request goes to the brain with the
        // owner token.
        OwnerTokenStore(context).apply {
            saveBaseUrl(brain.baseUrl)
            saveToken(BrainStandIn.OWNER.token)
        }
        // The activity as LocalContext: rememberLauncherForActivityResult fails without a
        // ComponentActivity there, and the pane's launchers need it.
        setContent { CompositionLocalProvider(LocalContext provides activity) { EndpointDashboardScreen() } }
        // The Control tab itself, once /me has told the dashboard the owner is a curator.
        waitUntil("Control tab shown", 30_000) { onAllNodes(hasText("Control")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Control").performClick()
        onNodeWithText(view).performClick()
    }

    /**
     * Scrolled into view first so a node below the visible area still takes the click.
     */
    private fun ComposeUiTest.click(text: String) = onNodeWithText(text).performScrollTo().performClick()

    private fun ComposeUiTest.awaitText(text: String, substring: Boolean = false) =
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun runtimeViewShowsTheSnapshotAndAControlChangesAndSavesIt() = runComposeUiTest {
        val state = startAgent()
        showControlView("Runtime")
        onNodeWithText(gateway.baseUrl).assertExists()
        onNodeWithText(state.deviceId!!).assertExists()
        onNodeWithText("${state.syncIntervalSeconds}s").assertExists()
        onNodeWithText("Idle").assertExists()

        click("Restart runtime")
        awaitText("Runtime restart requested")
        val after = EndpointRuntimeState.snapshot()
        assertEquals("runtime-restart", after.lastCommandType)
        assertEquals("restart-runtime", after.commandStage)
        val saved = EndpointSessionStore(context).loadSession()
        assertEquals("runtime-restart", saved.lastCommandType)
        assertEquals("Runtime restart requested", saved.operationState)
    }

    @Test
    fun agencyDashboardShowsProtectionThreatHealthAndFeedAndOptimizes() = runComposeUiTest {
        // No agent here: the gateway URL and snapshot are set by hand; risk 88 is past the 80 that
        // shows "Threat detected".
        EndpointSessionStore(context).updateGatewayUrl(gateway.baseUrl)
        val state = EndpointRuntimeState.update {
            EndpointRuntimeSnapshot(serviceRunning = true, dbReady = true, policyLoaded = true, syncReady = true, enrolled = true,
                riskScore = 88, lastSyncAt = "2026-01-02T03:04:05Z", localPolicyVersion = "2024.1")
        }
        showControlView("Agency")
        // The dashboard's lazy list composes rows only near view, so each later row is scrolled to
        // before it is checked.
        val list = onNode(hasScrollToIndexAction())
        onNodeWithText("Threat detected").assertExists()
        onNodeWithText("Risk score 88 requires active backend monitoring.").assertExists()
        // The expected score comes from the same function, so this checks its display, not its
        // value.
        list.performScrollToNode(hasText("${calculateDeviceHealthScore(state)} / 100"))
        list.performScrollToNode(hasText("Last secure sync"))
        onNodeWithText("2026-01-02T03:04:05Z").assertExists()

        list.performScrollToNode(hasText("Optimize Now"))
        onNodeWithText("Optimize Now").performClick()
        waitForIdle()
        assertEquals("device-optimize", EndpointRuntimeState.snapshot().lastCommandType)
        assertEquals("device-optimize", EndpointSessionStore(context).loadSession().lastCommandType)
        list.performScrollToNode(hasText("Optimization completed"))
    }

    /** The owner's gateway credentials as the owner stored them on this device. */
    private fun storeOwnerCredentials() {
        // commit() writes synchronously, so the values are in place before the pane opens.
        context.getSharedPreferences("rnk_lisa_owner_control", Context.MODE_PRIVATE).edit()
            .putString("shared_secret", gateway.ownerSharedSecret)
            .putString("step_up_phrase", gateway.ownerStepUpPhrase)
            .commit()
    }

    /** The speech engine the pane created reports itself ready, as Android's does once bound. */
    private fun ComposeUiTest.speechEngineReady(): ShadowTextToSpeech {
        // The pane must have created its engine first: getLastTextToSpeechInstance returns the
        // latest one.
        waitForIdle()
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Called by hand; the wait after lets the pane recompose with the engine ready.
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        waitForIdle()
        return engine
    }

    @Test
    fun creatorConversationPreviewsExecutesAndTargetsManagedDevices() = runComposeUiTest {
        val own = startAgent().deviceId!!
        // A second device enrolled straight through the gateway as "co-owner", so the pane has
        // another device to target.
        val other = runBlocking {
            GatewayClient(gateway.baseUrl).run { requestEnrollment("co-owner").let { verifyEnrollment(it.enrollmentRequestId, it.deviceId) } }
        }.deviceId
        storeOwnerCredentials()
        showControlView("Speak to LISA")
        val speech = speechEngineReady()

        onNodeWithText("Directive for LISA").performTextInput("Restart the runtime now")
        click("Preview")
        awaitText("Preview: runtime-restart -> $own")
        // single(): the preview must have opened exactly one owner session.
        val session = gateway.ownerSessions.values.single().response
        assertTrue(session.stepUpVerified)
        assertEquals(session.sessionId, OwnerControlStore(context).loadConfig().activeSessionId)
        // Previews are spoken while auto-speak is on (its default).
        assertEquals("Understood. I will queue runtime-restart for $own.", speech.lastSpokenText)

        click("Execute")
        // In the preview card and in the history the gateway keeps.
        waitUntil(timeoutMillis = 15_000) {
            onAllNodesWithText("Execution: runtime-restart queued for $own").fetchSemanticsNodes().size == 2
        }
        assertEquals(listOf("runtime-restart"), gateway.devices.getValue(own).pendingCommands.map { it.type })

        // The other device's id selects it; the previews after this target it.
        click(other)
        awaitText(gateway.devices.getValue(other).enrolledAt)
        onNodeWithText("co-owner").assertExists()

        click("Refresh endpoint policy")
        awaitText("Preview: sync-policy -> $other")

        // Voice capture: the microphone is allowed, the recognizer answers, the draft is previewed.
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO)
        click("Voice")
        // The granted permission is answered from the main looper, then the recognizer starts.
        shadowOf(Looper.getMainLooper()).idle()
        val recognizer = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.intent.action)
        val spoken = arrayListOf("Flush sync on the endpoint")
        // The result for the recognizer's intent, with the spoken text as the only candidate.
        shadowOf(activity).receiveResult(recognizer.intent, Activity.RESULT_OK, Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, spoken))
        awaitText("Preview: sync-flush -> $other")
        onNodeWithText("Flush sync on the endpoint", substring = true).assertExists()
    }

    @Test
    fun playbooksAndVoiceLab() = runComposeUiTest {
        val own = startAgent().deviceId!!
        storeOwnerCredentials()
        showControlView("Speak to LISA")
        val speech = speechEngineReady()
        val playbookStore = CreatorPlaybookStore(context)
        val defaults = playbookStore.loadPlaybooks()

        onNodeWithText("Directive for LISA").performTextInput("Flush sync on this endpoint")
        click("Save as playbook")
        awaitText("Flush sync on this endpoint")
        // A saved playbook goes first, so index 0 of Run and Delete is the new one until it is
        // deleted.
        assertEquals("Flush sync on this endpoint", playbookStore.loadPlaybooks().first().directive)
        onAllNodesWithText("Run")[0].performScrollTo().performClick()
        awaitText("Preview: sync-flush -> $own")
        onAllNodesWithText("Delete")[0].performScrollTo().performClick()
        waitForIdle()
        assertEquals(defaults, playbookStore.loadPlaybooks())
        // Index 0 is now the first default.
        onAllNodesWithText("Delete")[0].performScrollTo().performClick()
        waitForIdle()
        assertEquals(defaults.drop(1), playbookStore.loadPlaybooks())
        click("Reset playbooks")
        waitForIdle()
        assertEquals(defaults, playbookStore.loadPlaybooks())

        val voiceStore = LisaVoiceProfileStore(context)
        click("Execution")
        click("Midnight")
        waitForIdle()
        assertEquals("midnight", voiceStore.loadRoutingConfig().executionProfileId)
        click("Preview role voice")
        assertEquals("Execution complete. The endpoint reports a healthy state.", speech.lastSpokenText)

        // Sliders in order: pitch, then speech rate, as the saved profile shows.
        val sliders = onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        sliders[0].performSemanticsAction(SemanticsActions.SetProgress) { it(1.2f) }
        sliders[1].performSemanticsAction(SemanticsActions.SetProgress) { it(0.7f) }
        click("Save custom voice")
        waitForIdle()
        val custom = voiceStore.loadCustomProfile()!!
        assertEquals(1.2f, custom.pitch, 0.01f)
        assertEquals(0.7f, custom.speechRate, 0.01f)
        // Saving also routes the Execution role to the custom voice.
        assertEquals("creator-custom", voiceStore.loadRoutingConfig().executionProfileId)
        // Cleared because the custom preview speaks the same line as the role preview.
        speech.clearLastSpokenText()
        click("Preview custom")
        assertEquals("Execution complete. The endpoint reports a healthy state.", speech.lastSpokenText)
    }
}
