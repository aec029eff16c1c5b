/*
 * Runs biometric enrollment against the daemon as a small state machine held in remembered Compose
 * state, where the current phase chooses what is drawn. Entering the challenge phase fetches a
 * challenge once; a usable one is stored and moves the flow to capture, while failures either set
 * an error text and switch to the error phase or go straight to the caller's onError. Captured
 * face and voice data is submitted from a coroutine, and success hands the new session id to
 * onEnrolled. Retry from the error screen clears the text and restarts at the challenge fetch.
 */
package us.evnovik.lisa.endpoint.app.biosig

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Enrollment flow.
 *
 *  CHALLENGE  →  fetches a fresh phrase from the daemon
 *  CAPTURE    →  camera + mic
 *  SUBMITTING →  sends enroll request
 *  SUCCESS    →  calls onEnrolled with the new session id
 *  ERROR      →  shows error, offers retry
 */
@Composable
fun EnrollmentScreen(
    daemonUrl: String,
    ownerId: String,
    ownerDisplayName: String,
    onEnrolled: (sessionId: String, ownerId: String) -> Unit,
    onError: (String) -> Unit,
) {
    // The enroll call runs in this scope because it starts from a click-style callback, not from
    // composition; it is cancelled only when this composable leaves the screen.
    val scope = rememberCoroutineScope()
    var phase by remember { mutableStateOf(EnrollPhase.CHALLENGE) }
    var challenge by remember { mutableStateOf<ChallengeResponse?>(null) }
    var errorText by remember { mutableStateOf("") }

    when (phase) {
        EnrollPhase.CHALLENGE -> {
            // Keyed on Unit, so the fetch runs once each time the CHALLENGE branch enters
            // composition. Changing phase removes the branch and cancels the effect, and a retry
            // re-enters it, which starts a fresh fetch.
            LaunchedEffect(Unit) {
                val c = BiosigClient.enrollmentChallenge(daemonUrl)
                if (c == null) {
                    errorText = "Enrollment unavailable — check daemon / proximity stub."
                    phase = EnrollPhase.ERROR
                    return@LaunchedEffect
                }
                // Known error codes are matched before the generic check below, so each one gets
                // its own message or route.
                when (c.error) {
                    "drive-required", "fleet-ack-required" -> {
                        // These two codes go to the caller instead of the local error screen, so
                        // phase stays CHALLENGE and the loading text remains until the caller
                        // reacts. c.error cannot be null inside this branch; the elvis only
                        // satisfies the nullable type.
                        onError(c.error ?: "drive-required")
                        return@LaunchedEffect
                    }
                    "file-b-required" -> {
                        errorText = "Enrollment blocked: APK File B missing/placeholder decrypt failed."
                        phase = EnrollPhase.ERROR
                        return@LaunchedEffect
                    }
                    "file-c-required" -> {
                        errorText = "Enrollment blocked: daemon unexpectedly required File C (Way 3). " +
                            "Default gate is Ways 1,2,4,5,6 — check biosig build."
                        phase = EnrollPhase.ERROR
                        return@LaunchedEffect
                    }
                    "proximity-required" -> {
                        errorText = "Enrollment blocked: proximity absent (enable LISA_PROXIMITY_STUB / LISA_LAYER1_LAB)."
                        phase = EnrollPhase.ERROR
                        return@LaunchedEffect
                    }
                }
                // Catches any other non-blank code; a null or blank error falls through to the
                // checks below.
                if (!c.error.isNullOrBlank()) {
                    errorText = "Enrollment challenge failed: ${c.error}"
                    phase = EnrollPhase.ERROR
                    return@LaunchedEffect
                }
                // Both conditions must hold; an enrolled flag without the verify redirect still
                // proceeds to capture.
                if (c.enrolled && c.redirect == "verify") {
                    onError("already-enrolled")
                    return@LaunchedEffect
                }
                // An empty phrase id means there is nothing to enroll against; a whitespace-only
                // id is not caught here.
                if (c.phraseId.isEmpty()) {
                    errorText = "Unexpected enrollment challenge response."
                    phase = EnrollPhase.ERROR
                    return@LaunchedEffect
                }
                // The challenge is stored before the phase changes, so the CAPTURE branch finds it
                // on its next composition.
                challenge = c
                phase = EnrollPhase.CAPTURE
            }
            LoadingScreen("Preparing enrollment for $ownerDisplayName…")
        }

        EnrollPhase.CAPTURE -> {
            // If no challenge is stored, the branch draws nothing rather than opening capture
            // without a phrase id.
            val c = challenge ?: return
            BiometricCaptureScreen(
                phrase = c.phrase,
                livenessDirection = c.livenessDirection,
                mode = "enroll",
                onComplete = { bundle ->
                    scope.launch {
                        // Switching phase first replaces the capture screen with a loading message
                        // while the request is in flight.
                        phase = EnrollPhase.SUBMITTING
                        // A new device key is generated for every submission, including retries.
                        val deviceKey = ProximityChannel.generateDeviceKey()
                        val resp = BiosigClient.enroll(
                            daemonUrl = daemonUrl,
                            phraseId = c.phraseId,
                            face = bundle.face,
                            voice = bundle.voice,
                            deviceKey = deviceKey,
                            ownerId = ownerId,
                        )
                        if (resp == null) {
                            errorText = "Enrollment failed — no response from daemon."
                            phase = EnrollPhase.ERROR
                        } else if (resp.ok && resp.sessionId != null) {
                            // SUCCESS is set before the callback, so "Enrollment complete." shows
                            // while the caller moves on.
                            phase = EnrollPhase.SUCCESS
                            onEnrolled(resp.sessionId, ownerId)
                        } else {
                            // Joins whichever texts are present and drops a repeat. Example: error
                            // "bad-sample", reason "bad-sample" gives "bad-sample"; error null,
                            // reason "timeout" gives "timeout"; both null give an empty string and
                            // the plain "Enrollment failed.".
                            val detail = listOfNotNull(
                                resp.error,
                                resp.reason,
                            ).distinct().joinToString(" — ")
                            errorText = if (detail.isNotBlank()) "Enrollment failed: $detail" else "Enrollment failed."
                            phase = EnrollPhase.ERROR
                        }
                    }
                },
                onError = { msg ->
                    errorText = msg
                    phase = EnrollPhase.ERROR
                },
            )
        }

        EnrollPhase.SUBMITTING -> {
            LoadingScreen("Saving enrollment…")
        }

        EnrollPhase.SUCCESS -> {
            LoadingScreen("Enrollment complete.")
        }

        // Retry clears the message and returns to CHALLENGE. The old challenge stays stored until
        // the new fetch replaces it.
        EnrollPhase.ERROR -> {
            EnrollErrorScreen(
                message = errorText,
                onRetry = {
                    errorText = ""
                    phase = EnrollPhase.CHALLENGE
                },
            )
        }
    }
}

/**
 * Full-screen centered message shared by the challenge, submitting and success phases.
 */
@Composable
fun LoadingScreen(message: String) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0A0A0F)),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = message, color = Color(0xFF888888), fontSize = 14.sp, textAlign = TextAlign.Center)
    }
}

/**
 * Same layout as EnrollErrorScreen, differing only in its title.
 */
@Composable
fun ErrorScreen(message: String, onRetry: (() -> Unit)? = null) {
    SharedErrorScreen("AUTH FAILED", message, onRetry)
}

@Composable
fun EnrollErrorScreen(message: String, onRetry: (() -> Unit)? = null) {
    SharedErrorScreen("ENROLLMENT FAILED", message, onRetry)
}

/**
 * Without an onRetry callback, only the title and message are drawn and the screen offers no way
 * out.
 */
@Composable
private fun SharedErrorScreen(title: String, message: String, onRetry: (() -> Unit)? = null) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0A0A0F)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = title,
                color = Color(0xFFFF4444),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 3.sp,
            )
            Spacer(Modifier.height(16.dp))
            Text(
                text = message,
                color = Color(0xFF888888),
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
            // The spacer sits inside the check, so there is no trailing gap when the button is
            // hidden.
            if (onRetry != null) {
                Spacer(Modifier.height(24.dp))
                Button(
                    onClick = onRetry,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF7B61FF)),
                ) { Text("RETRY") }
            }
        }
    }
}
