package us.evnovik.lisa.endpoint.biosig

import android.Manifest
import android.os.Looper
import androidx.biometric.BiometricPrompt
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlinx.coroutines.runBlocking
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import us.evnovik.lisa.endpoint.app.biosig.BiometricCaptureScreen
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.nio.file.Files
import us.evnovik.lisa.endpoint.app.biosig.MiabOverlay
import us.evnovik.lisa.endpoint.app.biosig.MiabStatusResponse
import us.evnovik.lisa.endpoint.app.brain.OwnerTokenStore
import us.evnovik.lisa.endpoint.app.friendChatEffect
import us.evnovik.lisa.endpoint.stubs.BrainStandIn
import us.evnovik.lisa.endpoint.stubs.GatewayStandIn
import us.evnovik.lisa.endpoint.storage.EndpointSessionStore
import androidx.compose.ui.test.performScrollTo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import us.evnovik.lisa.endpoint.app.MainActivity
import us.evnovik.lisa.endpoint.app.biosig.BiosigCaptureEngine
import us.evnovik.lisa.endpoint.app.biosig.BiosigGateController
import us.evnovik.lisa.endpoint.app.biosig.BiosigGateState
import us.evnovik.lisa.endpoint.storage.OwnerRegistryStore
import us.evnovik.lisa.endpoint.stubs.BiosigDaemonStandIn

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class BiosigGateJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var daemon: BiosigDaemonStandIn
    private lateinit var brain: BrainStandIn

    @Before
    fun setUp() {
        daemon = BiosigDaemonStandIn().start()
        // The daemon's url is passed through this system property, and the brain's through
        // OwnerTokenStore.
        System.setProperty("lisa.biosig.url", daemon.baseUrl)
        brain = BrainStandIn(Files.createTempDirectory("brain").toFile()).start()
        OwnerTokenStore(app).saveBaseUrl(brain.baseUrl)
        // Camera and microphone are granted up front, with a 180 Hz voice, so the default flow can
        // capture without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        speakIntoMicrophone(pitchHz = 180.0)
        // By default the sensor accepts at once; tests that need an error or an open prompt
        // replace it. prompts counts calls and starts at 0 in each test.
        BiometricPrompt.sensor = { callback, result -> callback.onAuthenticationSucceeded(result) }
        BiometricPrompt.prompts = 0
    }

    @After
    fun tearDown() {
        daemon.stop()
        brain.stop()
        System.clearProperty("lisa.biosig.url")
        // Cleared so one test's slow microphone source does not carry into the next test.
        ShadowAudioRecord.clearSource()
    }

    /** Starts the app as the launcher does and shows the activity's content. */
    private fun ComposeUiTest.startApp(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        setContent { activity.composeContent!!() }
        return activity
    }

    /** Waits for the gate, running the main looper's work (biometric callbacks, lifecycle) meanwhile. */
    private fun ComposeUiTest.awaitGate(state: BiosigGateState, timeoutMillis: Long = 30_000) =
        waitUntil("gate in $state", timeoutMillis) {
            // Idling the main looper inside the wait delivers the biometric callbacks and
            // lifecycle work; without it the state would not move.
            shadowOf(Looper.getMainLooper()).idle()
            BiosigGateController.state.value == state
        }

    private fun ComposeUiTest.awaitText(text: String, timeoutMillis: Long = 30_000) =
        waitUntil("\"$text\" shown", timeoutMillis) {
            shadowOf(Looper.getMainLooper()).idle()
            // Substring match, so a message with more text around it still counts.
            onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
        }

    /** Stores owners as enrolled on the device and at the daemon, with this camera's face and a voice of [pitchHz]. */
    private fun enrollAtDaemon(activity: MainActivity, pitchHz: Double, vararg ownerIds: String) {
        speakIntoMicrophone(pitchHz)
        // Captures once and stores the same template for every id, so each of these owners matches
        // this face and voice.
        val (face, voice) = runBlocking {
            BiosigCaptureEngine.captureFace(activity, activity, "left") {} to
                BiosigCaptureEngine.captureVoice(activity, "phrase", enrollMode = true)
        }
        for (id in ownerIds) {
            daemon.templates[id] = BiosigDaemonStandIn.Template(
                face.embedding.map { it.toDouble() }, voice.mfcc.map { it.toDouble() }, voice.pitch.toDouble(),
            )
            // Also marked enrolled on the device, so the gate offers them at sign-in.
            OwnerRegistryStore(activity).markEnrolled(BiosigGateController.resolveOwner(activity, id))
        }
    }

    @Test
    fun fingerprintUnlocksAndAnErrorKeepsTheGateLocked() = runComposeUiTest {
        // With no drive present, a success stops at the drive check.
        daemon.drivePresent = false
        BiometricPrompt.sensor = { callback, _ ->
            callback.onAuthenticationError(BiometricPrompt.ERROR_LOCKOUT, "Too many attempts")
        }
        startApp()
        // The lockout error leaves the gate at FINGERPRINT after a single prompt.
        awaitText("Auth failed — Too many attempts")
        assertEquals(BiosigGateState.FINGERPRINT, BiosigGateController.state.value)
        assertEquals(1, BiometricPrompt.prompts)

        BiometricPrompt.sensor = { callback, result -> callback.onAuthenticationSucceeded(result) }
        // Try again opens a second prompt, and this one succeeds.
        onNodeWithText("Try again").performClick()
        awaitGate(BiosigGateState.DRIVE_CHECK)
        assertEquals(2, BiometricPrompt.prompts)
        awaitText("Insert the biosig drive.")
    }

    @Test
    fun enrollmentOfTheDefaultOwnerOpensTheDashboard() = runComposeUiTest {
        startApp()
        awaitGate(BiosigGateState.AUTHENTICATED, 60_000)
        assertEquals("odinn", BiosigGateController.activeOwnerId)
        assertNotNull(BiosigGateController.sessionId)
        assertTrue("the daemon keeps the template", "odinn" in daemon.templates)
        assertEquals(listOf("odinn"), OwnerRegistryStore(app).enrolledOwners().map { it.ownerId })
        awaitText("Signed in as Odinn")
    }

    @Test
    fun leavingTheCaptureScreenMidCaptureReportsNoFailure() = runComposeUiTest {
        // A microphone that hears slow silence, so the recording is still running when the screen goes.
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                    Thread.sleep(100)
                    return sizeInShorts
                }
            }
        }
        // A bare activity holding only the capture screen, without the gate around it.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val errors = mutableListOf<String>()
        // Each step shows a new capture screen; step 2 shows none.
        val step = mutableStateOf(0)
        setContent {
            CompositionLocalProvider(LocalContext provides activity, LocalLifecycleOwner provides activity) {
                key(step.value) {
                    // errors collects whatever the screen reports as a failure; leaving the screen
                    // must add nothing.
                    if (step.value < 2) BiometricCaptureScreen("phrase", "left", "enroll", {}, { errors += it })
                }
            }
        }
        awaitText("Turn your head slowly to the left")
        step.value = 1 // away during the face capture
        awaitText("Now say the phrase aloud")
        step.value = 2 // away during the recording
        // Gives the abandoned face and voice captures about 500 ms to end and report, while the
        // source sleeps 100 ms on each read.
        repeat(10) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            waitForIdle()
        }
        assertEquals(emptyList<String>(), errors)
    }

    @Test
    fun driveCheckWaitsForAReadyDrive() = runComposeUiTest {
        daemon.drivePresent = false
        startApp()
        awaitText("Insert the biosig drive.")
        daemon.drivePresent = true
        // One ack out of two keeps the gate at the drive check with node-2 shown as pending. The
        // second ack lets the gate through to enrollment.
        daemon.fleetAckRequired = 2
        daemon.fleetAckReceived = 1
        awaitText("Fleet ACK: 1/2 (waiting)")
        awaitText("Waiting on node-2")
        assertEquals(BiosigGateState.DRIVE_CHECK, BiosigGateController.state.value)
        daemon.fleetAckReceived = 2
        awaitGate(BiosigGateState.ENROLL)
    }

    @Test
    fun enrollmentErrorCodesRoute() = runComposeUiTest {
        // ravyn already holds a template at the daemon.
        daemon.templates["ravyn"] = BiosigDaemonStandIn.Template(listOf(1.0), listOf(1.0), 200.0)
        daemon.drivePresent = false
        BiometricPrompt.sensor = { _, _ -> } // the prompt stays open
        val activity = startApp()
        // The prompt never answers, so only the enrollment moves the gate.
        BiosigGateController.beginCoOwnerEnrollment(activity, "odinn")
        // drive-required: to the drive check, which returns to the enrollment once the drive is back.
        awaitText("Insert the biosig drive.")
        assertEquals(BiosigGateState.DRIVE_CHECK, BiosigGateController.state.value)
        // templateFrozen is set before the drive returns, so the retried enrollment meets it.
        daemon.templateFrozen = true
        daemon.drivePresent = true
        // already-enrolled: to sign-in.
        awaitGate(BiosigGateState.AUTH)
    }

    @Test
    fun signInAsOneOfTwoOwnersWithRetryAfterARejection() = runComposeUiTest {
        val activity = startApp()
        enrollAtDaemon(activity, 180.0, "odinn", "ravyn")
        // A 260 Hz voice against templates recorded at 180 Hz, so the daemon answers
        // voice-mismatch.
        speakIntoMicrophone(pitchHz = 260.0)
        awaitText("Who is signing in?")
        onNodeWithText("Ravyn").performClick()
        awaitText("voice-mismatch")
        assertEquals(BiosigGateState.AUTH, BiosigGateController.state.value)

        // Back to the enrolled pitch before the retry.
        speakIntoMicrophone(pitchHz = 180.0)
        onNodeWithText("RETRY").performClick()
        awaitText("Who is signing in?")
        onNodeWithText("Ravyn").performClick()
        awaitGate(BiosigGateState.AUTHENTICATED)
        assertEquals("ravyn", BiosigGateController.activeOwnerId)
        assertNotNull(BiosigGateController.sessionId)
    }

    @Test
    fun needsEnrollStartsEnrollment() = runComposeUiTest {
        // The device believes its owner enrolled; the daemon holds no template.
        OwnerRegistryStore(app).markEnrolled(BiosigGateController.resolveOwner(app, "ravyn"))
        startApp()
        awaitGate(BiosigGateState.AUTHENTICATED, 60_000)
        assertEquals("odinn", BiosigGateController.activeOwnerId)
        assertTrue("odinn" in daemon.templates)
        // ravyn stays first because enrolling odinn appends it to the list.
        assertEquals(listOf("ravyn", "odinn"), OwnerRegistryStore(app).enrolledOwners().map { it.ownerId })
    }

    @Test
    fun aSessionTheDaemonReportsDeadEndsAtSignIn() = runComposeUiTest {
        BiometricPrompt.sensor = { _, _ -> } // the prompt stays open
        val activity = startApp()
        // Two enrolled owners: sign-in then waits at the owner picker instead of moving on by itself.
        for (id in listOf("odinn", "ravyn")) OwnerRegistryStore(app).markEnrolled(BiosigGateController.resolveOwner(app, id))
        // The daemon opens the session directly, and the controller is told as if sign-in had
        // opened it.
        val sessionId = daemon.openSession("odinn")
        BiosigGateController.onSessionOpened(activity, sessionId, "odinn")
        awaitText("Signed in as Odinn")
        daemon.endSession(sessionId)
        // The heartbeat waits 10 s of the composition's clock between polls: move that clock on.
        waitUntil("gate in AUTH", 30_000) {
            // Each pass moves the clock 500 ms, so the heartbeat polls again within about twenty
            // passes.
            mainClock.advanceTimeBy(500)
            shadowOf(Looper.getMainLooper()).idle()
            BiosigGateController.state.value == BiosigGateState.AUTH
        }
        // The dead session is cleared as well.
        assertEquals(null, BiosigGateController.sessionId)
    }

    @Test
    fun friendLoginSavesTheTokenAndHandsOnTheUserName() = runComposeUiTest {
        val tokens = OwnerTokenStore(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        BiosigGateController.init(activity, friendChat = true)
        setContent { activity.composeContent!!() }
        onNode(hasSetTextAction() and hasText("Username")).performTextInput("wren")
        onNode(hasSetTextAction() and hasText("Password")).performTextInput("not-her-password")
        onNodeWithText("Sign in").performClick()
        awaitText("Invalid")
        // A failed login keeps the friend login screen and saves no token.
        assertEquals(BiosigGateState.FRIEND_LOGIN to null, BiosigGateController.state.value to tokens.token)

        onNode(hasSetTextAction() and hasText("Password")).performTextClearance()
        onNode(hasSetTextAction() and hasText("Password")).performTextInput("wren-pass")
        onNodeWithText("Sign in").performClick()
        awaitGate(BiosigGateState.FINGERPRINT)
        // The signed-in user name becomes the active owner, and the brain's token is the one
        // stored.
        assertEquals("wren" to "wren-token", BiosigGateController.activeOwnerId to tokens.token)
    }

    @Test
    fun miabOverlayShowsTheStatusAndClosesOnATapAndOnTheBell() = runComposeUiTest {
        val url = daemon.baseUrl
        setContent {
            val status = remember { mutableStateOf(MiabStatusResponse(false)) }
            val open = remember { mutableStateOf(false) }
            // Once a message is waiting at the daemon this effect must set open, since the overlay
            // is shown only then.
            LaunchedEffect(Unit) { friendChatEffect(true, url, status, open) }
            // Both close callbacks only hide the overlay.
            if (open.value) MiabOverlay(url, status.value, { open.value = false }, { open.value = false })
        }
        daemon.dropMessage("Wren", "The lantern is lit")
        awaitText("1 new message from Wren")
        onNodeWithText("The lantern is lit").assertExists()
        // The bell closes the overlay.
        onNodeWithText("Bell").performClick()
        onNodeWithText("Tap to view").assertDoesNotExist()

        daemon.dropMessage("Wren", "Come to the harbor")
        awaitText("2 new messages from Wren")
        // Tapping the preview closes the overlay too, so the new message's text is gone.
        onNodeWithText("Tap to view").performClick()
        onNodeWithText("Come to the harbor").assertDoesNotExist()
    }

    @Test
    fun coOwnerEnrollmentFromTheControlTab() = runComposeUiTest {
        val gateway = GatewayStandIn().start()
        try {
            EndpointSessionStore(app).updateGatewayUrl(gateway.baseUrl)
            OwnerTokenStore(app).saveToken(BrainStandIn.OWNER.token)
            BiometricPrompt.sensor = { _, _ -> } // the prompt stays open
            val activity = startApp()
            OwnerRegistryStore(app).markEnrolled(BiosigGateController.resolveOwner(app, "odinn"))
            BiosigGateController.onSessionOpened(activity, daemon.openSession("odinn"), "odinn")
            // The Control tab itself, once /me has told the dashboard the owner is a curator.
            waitUntil("Control tab shown", 30_000) { onAllNodes(hasText("Control")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Control").performClick()
            onNodeWithText("Enroll Mira (co-owner)").performScrollTo().performClick()
            // The gate passes through ENROLL before reaching AUTHENTICATED as mira.
            awaitGate(BiosigGateState.ENROLL)
            awaitGate(BiosigGateState.AUTHENTICATED, 60_000)
            assertEquals("mira", BiosigGateController.activeOwnerId)
            assertTrue("mira" in daemon.templates)
            assertTrue(OwnerRegistryStore(app).find("mira")!!.enrolled)
        } finally {
            gateway.stop()
        }
    }
}
