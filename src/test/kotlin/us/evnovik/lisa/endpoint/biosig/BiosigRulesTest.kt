package us.evnovik.lisa.endpoint.biosig

import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import us.evnovik.lisa.endpoint.app.biosig.BiosigCaptureEngine
import us.evnovik.lisa.endpoint.app.biosig.BiosigClient
import us.evnovik.lisa.endpoint.app.biosig.BiosigGateController
import us.evnovik.lisa.endpoint.app.biosig.BiosigGateState
import us.evnovik.lisa.endpoint.models.OwnerCapability
import us.evnovik.lisa.endpoint.storage.OwnerRegistryStore
import us.evnovik.lisa.endpoint.stubs.BiosigDaemonStandIn

/**
 * The Robolectric runner provides the application context and the shadowed AudioRecord that
 * speakIntoMicrophone feeds.
 */
@RunWith(RobolectricTestRunner::class)
class BiosigRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var daemon: BiosigDaemonStandIn

    @Before
    fun startDaemon() {
        // Each test gets a fresh daemon, so a flag one test sets, such as drivePresent or
        // templateFrozen, never reaches the next test.
        daemon = BiosigDaemonStandIn().start()
    }

    @After
    fun stopDaemon() {
        daemon.stop()
        // The source provider on ShadowAudioRecord is static, so clearing it keeps one test's
        // voice out of a later capture.
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun controllerWalksTheGate() {
        // BiosigGateController is an object, so its state carries from call to call; each init
        // puts the walk back at its first step.
        val gate = BiosigGateController
        gate.init(context)
        assertEquals(BiosigGateState.FINGERPRINT, gate.state.value)
        gate.onFingerprintUnlocked(context)
        assertEquals(BiosigGateState.DRIVE_CHECK, gate.state.value)
        gate.onDriveReady(context)
        assertEquals("nobody enrolled yet", BiosigGateState.ENROLL, gate.state.value)
        // Here defaultEnrollOwnerId() is expected to give "odinn", as the next two checks show.
        gate.onEnrolled(context, "s1", gate.defaultEnrollOwnerId())
        assertEquals(BiosigGateState.AUTHENTICATED, gate.state.value)
        assertEquals("s1" to "odinn", gate.sessionId to gate.activeOwnerId)
        assertEquals(listOf("odinn"), OwnerRegistryStore(context).enrolledOwners().map { it.ownerId })

        gate.onSessionEnded()
        assertEquals(BiosigGateState.AUTH, gate.state.value)
        assertNull(gate.sessionId)
        // Without fromEnroll, onDriveReady sends an already enrolled registry to AUTH; with
        // fromEnroll it returns to ENROLL.
        gate.redirectToDriveCheck()
        gate.onDriveReady(context)
        assertEquals("an enrolled owner signs in", BiosigGateState.AUTH, gate.state.value)
        gate.redirectToDriveCheck(fromEnroll = true)
        gate.onDriveReady(context)
        assertEquals("back to the enrollment that asked for the drive", BiosigGateState.ENROLL, gate.state.value)

        // A co-owner the seed does not know gets a record of its own, without DESTROY.
        gate.beginCoOwnerEnrollment(context, " Mira ")
        // The owner id is the trimmed, lowercased name, and the display name keeps its case
        // without the spaces.
        assertEquals(BiosigGateState.ENROLL to "mira", gate.state.value to gate.pendingEnrollOwnerId)
        gate.onEnrolled(context, "s2", "mira")
        assertNull(gate.pendingEnrollOwnerId)
        val mira = OwnerRegistryStore(context).find("mira")!!
        assertTrue(mira.enrolled && mira.displayName == "Mira" && OwnerCapability.DESTROY !in mira.capabilities)

        gate.init(context, friendChat = true)
        assertEquals(BiosigGateState.FRIEND_LOGIN, gate.state.value)
        gate.onFriendLoggedIn(context, "sam")
        assertEquals(BiosigGateState.FINGERPRINT to "sam", gate.state.value to gate.activeOwnerId)
        gate.onFriendSkipFingerprint(context)
        assertEquals(BiosigGateState.AUTHENTICATED, gate.state.value)
        assertNull("friends have no biosig session", gate.sessionId)
    }

    @Test
    fun voiceFeaturesOfAKnownTone() {
        // The tone runs from 0.5 s to 2.0 s, so the onset is 500 ms and the duration is 1500 ms,
        // within 40 ms and 60 ms.
        speakIntoMicrophone(pitchHz = 220.0, fromS = 0.5, toS = 2.0)
        val voice = runBlocking { BiosigCaptureEngine.captureVoice(context, "phrase", enrollMode = true) }
        assertEquals(220.0, voice.pitch.toDouble(), 3.0)
        assertEquals(500.0, voice.onsetMs.toDouble(), 40.0)
        assertEquals(1500.0, voice.durationMs.toDouble(), 60.0)
        assertEquals(13, voice.mfcc.size)
        assertTrue(voice.mfcc.all { it.isFinite() } && voice.mfcc.any { it != 0f })
        // Formants come ordered f1 ≤ f2 < f3, with f1 at least 90 Hz.
        assertTrue(voice.formants.f1 in 90f..voice.formants.f2 && voice.formants.f2 < voice.formants.f3)

        // Silence has no voiced part at all.
        ShadowAudioRecord.clearSource()
        // A silent capture still returns a result, with pitch 0 and duration 0.
        val silent = runBlocking { BiosigCaptureEngine.captureVoice(context, "phrase", enrollMode = false) }
        assertEquals(0f to 0L, silent.pitch to silent.durationMs)
    }

    @Test
    fun clientReadsErrorRepliesAndNeverThrows() = runBlocking {
        val url = daemon.baseUrl
        daemon.drivePresent = false
        // The daemon's error string comes back inside the result and is not thrown.
        assertEquals("drive-required", BiosigClient.enrollmentChallenge(url)?.error)
        daemon.drivePresent = true
        // With one of two fleet acks in, the challenge is refused and driveStatus names the node
        // still pending.
        daemon.fleetAckRequired = 2
        daemon.fleetAckReceived = 1
        assertEquals("fleet-ack-required", BiosigClient.challenge(url)?.error)
        val drive = BiosigClient.driveStatus(url)
        assertTrue(drive.present && !drive.readyForSession)
        assertEquals(listOf("node-2"), drive.fleetAck?.pending)

        daemon.fleetAckReceived = 2
        assertNull("an error reply without a code is no challenge", BiosigClient.challenge(url))
        assertEquals("ph-01", BiosigClient.enrollmentChallenge(url)?.phraseId)
        daemon.templateFrozen = true
        // A frozen template turns enrollment into a redirect to verify, with enrolled true and no
        // error.
        val closed = BiosigClient.enrollmentChallenge(url)!!
        assertTrue(closed.enrolled && closed.redirect == "verify" && closed.error == null)
        val dead = BiosigClient.heartbeat(url, "no-such-session")
        assertTrue(dead.sessionDead)
        assertEquals("session-dead", dead.error)

        // After the daemon stops, every call still returns: null, an absent drive, and a heartbeat
        // that ends nothing.
        daemon.stop()
        assertNull(BiosigClient.challenge(url))
        assertFalse(BiosigClient.driveStatus(url).present)
        assertFalse("an unreachable daemon ends nothing", BiosigClient.heartbeat(url, "s").sessionDead)
    }
}
