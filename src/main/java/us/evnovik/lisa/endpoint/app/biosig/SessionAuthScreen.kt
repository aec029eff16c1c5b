/*
 * Runs a sign-in flow for this device as a phase state machine driven by the `phase` state. It
 * first loads the enrolled owners and lets the user choose one when there are several. It then
 * fetches a challenge from the daemon, captures face and voice, and submits them with the chosen
 * owner as a hint. The outcome either calls `onSessionOpened` or shows an error screen whose retry
 * restarts the flow. Every branch of the `when` only reads and writes the state declared at the
 * top of the screen.
 */
package us.evnovik.lisa.endpoint.app.biosig

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import us.evnovik.lisa.endpoint.models.OwnerRecord
import us.evnovik.lisa.endpoint.models.OwnerRegistry
import us.evnovik.lisa.endpoint.storage.OwnerRegistryStore

/**
 * Re-authentication screen: an enrolled owner picks themselves, then face and voice are
 * verified against the biosig daemon and the opened session is reported.
 */
@Composable
fun SessionAuthScreen(
    daemonUrl: String,
    onSessionOpened: (sessionId: String, ownerId: String) -> Unit,
    onError: (String) -> Unit,
) {
    val context = LocalContext.current
    // This scope belongs to the whole screen, so the verify coroutine launched from the capture
    // callback keeps running after the capture screen leaves composition.
    val scope = rememberCoroutineScope()
    // Without any enrolled owner, fall back to the first seeded owner marked as enrolled.
    val enrolled = remember {
        // The list is read once per composition lifetime because of `remember`, so owners enrolled
        // while this screen is showing are not picked up.
        OwnerRegistryStore(context).enrolledOwners().ifEmpty {
            listOf(OwnerRegistry.seed().first().copy(enrolled = true))
        }
    }
    // The picker appears only with two or more owners. With a single owner, for example the seeded
    // fallback, the screen goes straight to the challenge.
    var phase by remember { mutableStateOf(if (enrolled.size > 1) VerifyPhase.PICK_OWNER else VerifyPhase.CHALLENGE) }
    // This starts on the first enrolled owner, so the single-owner path, which skips the picker,
    // still sends a hint.
    var selectedOwnerId by remember { mutableStateOf(enrolled.firstOrNull()?.ownerId ?: "arden") }
    var challenge by remember { mutableStateOf<ChallengeResponse?>(null) }
    var errorText by remember { mutableStateOf("") }

    when (phase) {
        VerifyPhase.PICK_OWNER -> {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF0A0A0F))
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "Who is signing in?",
                    color = Color(0xFFC9A84C),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(8.dp))
                Text("Equal unlock — Arden or Wren", color = Color(0xFF888888), fontSize = 13.sp)
                Spacer(Modifier.height(24.dp))
                enrolled.forEach { owner ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 6.dp)
                            .background(Color(0xFF16161F))
                            .clickable {
                                // The owner is stored before the phase changes, so the CHALLENGE
                                // and later SUBMITTING branches see the chosen id.
                                selectedOwnerId = owner.ownerId
                                phase = VerifyPhase.CHALLENGE
                            }
                            .padding(16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            owner.displayName,
                            color = Color(0xFFE8E8E8),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(owner.ownerId, color = Color(0xFF888888), fontSize = 12.sp)
                    }
                }
            }
        }

        VerifyPhase.CHALLENGE -> {
            // With a `Unit` key, the effect runs once each time the CHALLENGE branch enters
            // composition. Going back to CHALLENGE after an error fetches a fresh challenge.
            LaunchedEffect(Unit) {
                val c = BiosigClient.challenge(daemonUrl)
                when {
                    // These two daemon errors go to the caller and the phase is not changed, so
                    // the loading screen stays until the caller reacts.
                    c != null && (c.error == "drive-required" || c.error == "fleet-ack-required") -> {
                        onError(c.error ?: "drive-required")
                    }
                    // A challenge counts as usable only when it has a non-empty `phraseId`, which
                    // the verify call needs later.
                    c != null && c.phraseId.isNotEmpty() -> {
                        challenge = c
                        phase = VerifyPhase.CAPTURE
                    }
                    // A reply that is neither a known error nor a usable challenge shows a generic
                    // failure with retry.
                    c != null -> {
                        errorText = "Challenge failed."
                        phase = VerifyPhase.ERROR
                    }
                    else -> {
                        // With no reply at all, drive status decides the outcome. If nothing is
                        // enrolled, the caller gets "needs-enroll"; otherwise the error screen is
                        // shown.
                        val drive = BiosigClient.driveStatus(daemonUrl)
                        if (!drive.enrolled) onError("needs-enroll")
                        else {
                            errorText = "Authentication unavailable."
                            phase = VerifyPhase.ERROR
                        }
                    }
                }
            }
            LoadingScreen("Preparing…")
        }

        VerifyPhase.CAPTURE -> {
            // If no challenge is held, this composition draws nothing. In the shown flow, CAPTURE
            // is set only after `challenge` has been assigned.
            val c = challenge ?: return
            BiometricCaptureScreen(
                phrase = c.phrase,
                livenessDirection = c.livenessDirection,
                mode = "verify",
                onComplete = { bundle ->
                    scope.launch {
                        // SUBMITTING is set before the network call, so a loading screen replaces
                        // the capture UI while the request runs.
                        phase = VerifyPhase.SUBMITTING
                        val result = BiosigClient.verify(
                            daemonUrl = daemonUrl,
                            phraseId = c.phraseId,
                            face = bundle.face,
                            voice = bundle.voice,
                            ownerHint = selectedOwnerId,
                        )
                        // A null result is shown as a rejection. It is treated differently from a
                        // result that carries its own error text.
                        if (result == null) {
                            errorText = "Verification rejected."
                            phase = VerifyPhase.ERROR
                        } else if (result.ok && result.sessionId != null) {
                            phase = VerifyPhase.SUCCESS
                            // The owner id from the daemon takes priority, and the selected owner
                            // is used only when the result leaves it out.
                            onSessionOpened(result.sessionId, result.ownerId ?: selectedOwnerId)
                        } else {
                            errorText = result.error ?: "Verification failed."
                            phase = VerifyPhase.ERROR
                        }
                    }
                },
                onError = { msg ->
                    errorText = msg
                    phase = VerifyPhase.ERROR
                },
            )
        }

        VerifyPhase.SUBMITTING -> LoadingScreen("Verifying $selectedOwnerId…")

        VerifyPhase.SUCCESS -> LoadingScreen("Access granted.")

        // Retry clears the message and returns to the same starting phase rule as the initial
        // state.
        VerifyPhase.ERROR -> ErrorScreen(errorText) {
            errorText = ""
            phase = if (enrolled.size > 1) VerifyPhase.PICK_OWNER else VerifyPhase.CHALLENGE
        }
    }
}
