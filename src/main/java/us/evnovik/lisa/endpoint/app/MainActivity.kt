/*
 * Hosts the endpoint's Compose UI and starts the supervisor foreground service; the screen shown
 * is picked from BiosigGateController's observed state. Each screen reports back through a
 * controller callback (unlocked, drive ready, enrolled, session opened, or an error code), and the
 * controller moves to the next state, which recomposes this activity onto another screen. Two
 * remembered flags, the MIAB status and whether its overlay is open, are shared between the
 * friend-chat effect and the overlay drawn above the gate screens.
 */
package us.evnovik.lisa.endpoint.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.delay

import us.evnovik.lisa.endpoint.app.biosig.BiosigClient
import us.evnovik.lisa.endpoint.app.biosig.BiosigGateController
import us.evnovik.lisa.endpoint.app.biosig.BiosigGateState
import us.evnovik.lisa.endpoint.app.biosig.DriveCheckOverlay
import us.evnovik.lisa.endpoint.app.biosig.EnrollmentScreen
import us.evnovik.lisa.endpoint.app.biosig.FingerprintGate
import us.evnovik.lisa.endpoint.app.biosig.MiabOverlay
import us.evnovik.lisa.endpoint.app.biosig.MiabStatusResponse
import us.evnovik.lisa.endpoint.app.biosig.SessionAuthScreen
import us.evnovik.lisa.endpoint.app.brain.BrainConfig
import us.evnovik.lisa.endpoint.app.brain.FriendLoginScreen
import us.evnovik.lisa.endpoint.core.service.EndpointSupervisorService

/**
 * Fingerprint gate -> DriveCheckOverlay -> EnrollmentScreen / SessionAuthScreen ->
 * EndpointDashboardScreen, with FriendLoginScreen for friend identities.
 *
 * While authenticated, a heartbeat loop polls the session every 10 s and
 * ends it once the daemon reports it dead. In friend-chat mode the biosig
 * screens are skipped.
 */
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The service is started on every onCreate, including when the activity is recreated, and
        // before any UI is built.
        ContextCompat.startForegroundService(this, Intent(this, EndpointSupervisorService::class.java))
        // Called before setContent, so it finishes before the first composition reads the
        // controller's state and owner fields.
        BiosigGateController.init(this)
        setContent {
            // collectAsState makes each new gate state trigger a recomposition, which swaps the
            // screen picked by the when below.
            val gateState by BiosigGateController.state.collectAsState()
            val daemonUrl = BrainConfig.DEFAULT_BIOSIG_DAEMON_URL

            // With this set to false, FingerprintGate gets allowSkip = false and onSkip = null,
            // and the DRIVE_CHECK, ENROLL and AUTH branches render their biosig screens.
            val friendChat = false
            // A pending owner id wins; when it is null the controller's default id is used. This
            // is re-read on every recomposition.
            val enrollOwnerId = BiosigGateController.pendingEnrollOwnerId
                ?: BiosigGateController.defaultEnrollOwnerId()
            // A stored owner wins; otherwise the seed entry whose id matches the normalized id is
            // used; an id known to neither (a new co-owner) gets a record of its own.
            val enrollOwner = BiosigGateController.resolveOwner(this@MainActivity, enrollOwnerId)
            // These survive recomposition but not recreation of the activity, so both reset to
            // their initial values then.
            val miabStatus = remember { mutableStateOf(MiabStatusResponse(false)) }
            val miabOpen = remember { mutableStateOf(false) }
            // Friend-chat side effect; may update the MIAB status and open its overlay.
            LaunchedEffect(daemonUrl, friendChat) {
                // Keyed on two values that do not change here, so it runs once while this content
                // stays composed.
                friendChatEffect(friendChat, daemonUrl, miabStatus, miabOpen)
            }

            // Children stack in order, so MiabOverlay, drawn after the gate screen, sits on top of
            // it.
            Box(contentAlignment = Alignment.TopStart) {
                when (gateState) {
                BiosigGateState.FRIEND_LOGIN -> FriendLoginScreen { result ->
                    BiosigGateController.onFriendLoggedIn(
                        this@MainActivity,
                        result.username,
                    )
                }
                // Only onUnlocked can move the gate on while friendChat is false, because no skip
                // handler is passed.
                BiosigGateState.FINGERPRINT -> FingerprintGate(
                    onUnlocked = {
                        BiosigGateController.onFingerprintUnlocked(this@MainActivity)
                    },
                    allowSkip = friendChat,
                    onSkip = if (friendChat) {
                        { BiosigGateController.onFriendSkipFingerprint(this@MainActivity) }
                    } else null,
                )
                // In friend mode nothing is drawn; LaunchedEffect(Unit) calls the skip handler
                // once when this branch enters composition.
                BiosigGateState.DRIVE_CHECK -> if (friendChat) {
                    LaunchedEffect(Unit) {
                        BiosigGateController.onFriendSkipFingerprint(this@MainActivity)
                    }
                } else {
                    DriveCheckOverlay(
                        daemonUrl,
                        onDriveReady = {
                            BiosigGateController.onDriveReady(this@MainActivity)
                        },
                    )
                }
                BiosigGateState.ENROLL -> {
                    if (friendChat) {
                        LaunchedEffect(Unit) {
                            BiosigGateController.onFriendSkipFingerprint(this@MainActivity)
                        }
                    } else {
                        // Enrollment uses the owner resolved above, so its id and display name
                        // follow the pending-or-default choice.
                        EnrollmentScreen(
                            daemonUrl = daemonUrl,
                            ownerId = enrollOwner.ownerId,
                            ownerDisplayName = enrollOwner.displayName,
                            onEnrolled = { sessionId, ownerId ->
                                BiosigGateController.onEnrolled(
                                    this@MainActivity,
                                    sessionId,
                                    ownerId,
                                )
                            },
                            onError = { msg ->
                                when (msg) {
                                    "drive-required" ->
                                        BiosigGateController.redirectToDriveCheck(true)
                                    "fleet-ack-required" ->
                                        BiosigGateController.redirectToDriveCheck(true)
                                    "already-enrolled" ->
                                        BiosigGateController.redirectToAuth()
                                    else -> Unit
                                }
                            },
                        )
                    }
                }
                BiosigGateState.AUTH -> if (friendChat) {
                    LaunchedEffect(Unit) {
                        BiosigGateController.onFriendSkipFingerprint(this@MainActivity)
                    }
                } else {
                    SessionAuthScreen(
                        daemonUrl = daemonUrl,
                        onSessionOpened = { sessionId, ownerId ->
                            BiosigGateController.onSessionOpened(
                                this@MainActivity,
                                sessionId,
                                ownerId,
                            )
                        },
                        onError = { msg ->
                            when (msg) {
                                "drive-required" ->
                                    BiosigGateController.redirectToDriveCheck()
                                "fleet-ack-required" ->
                                    BiosigGateController.redirectToDriveCheck()
                                "needs-enroll" ->
                                    BiosigGateController.beginCoOwnerEnrollment(
                                        this@MainActivity,
                                        BiosigGateController.defaultEnrollOwnerId(),
                                    )
                                else -> Unit
                            }
                        },
                    )
                }
                BiosigGateState.AUTHENTICATED -> {
                    val sid = BiosigGateController.sessionId
                    // Keyed on the session id, so a new id cancels the old loop and starts a fresh
                    // one. Leaving AUTHENTICATED removes this branch from composition, which
                    // cancels the loop too.
                    LaunchedEffect(daemonUrl, sid, friendChat) {
                        // Without a session id there is nothing to poll, so the dashboard shows
                        // with no heartbeat.
                        if (friendChat || sid.isNullOrBlank()) return@LaunchedEffect
                        while (true) {
                            // The first heartbeat goes out at once because the delay comes after
                            // the check. Polls then follow about every 10 s plus the call's own
                            // time.
                            val hb = BiosigClient.heartbeat(daemonUrl, sid)
                            if (hb.sessionDead) {
                                // The loop breaks right after ending the session, so a dead
                                // session is reported to the controller only once.
                                BiosigGateController.onSessionEnded()
                                break
                            }
                            delay(10_000L)
                        }
                    }
                    EndpointDashboardScreen()
                }
            }
                // Both callbacks set the flag to false, which recomposes and removes the overlay;
                // only the friend-chat effect can set it back to true.
                if (miabOpen.value) {
                    MiabOverlay(
                        daemonUrl = daemonUrl,
                        status = miabStatus.value,
                        onTapToView = { miabOpen.value = false },
                        onBellPress = { miabOpen.value = false },
                    )
                }
            }
        }
    }
}
