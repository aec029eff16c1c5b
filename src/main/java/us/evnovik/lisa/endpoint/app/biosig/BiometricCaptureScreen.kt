/*
 * Runs a two-step biometric capture in Compose: it asks for camera and microphone permission,
 * captures the face with a liveness check, then records the user speaking a given phrase, and
 * passes both results to onComplete as a CaptureBundle. One phase state drives the flow. The
 * permission callback moves PERMISSION to FACE, the face effect moves FACE to VOICE, and the voice
 * effect moves VOICE to SUBMITTING. Both capture effects are keyed on phase, so each one restarts
 * on every change but acts only in its own phase, and faceResult carries the face output across to
 * the voice step. Errors go to onError, and phase stays where it was. The layout shows the phrase,
 * the liveness prompt, three gate lights fed by per-frame face state, and a countdown while
 * recording.
 */
package us.evnovik.lisa.endpoint.app.biosig

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

// ── Full-screen Compose biometric capture surface ────────────────────────────

@Composable
fun BiometricCaptureScreen(
    phrase:         String,
    livenessDirection: String,   // "left" | "right" | "nod"
    mode:           String = "verify",
    onComplete:     (CaptureBundle) -> Unit,
    onError:        (String) -> Unit,
) {
    val context        = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope          = rememberCoroutineScope()

    // Starts at PERMISSION, which neither capture effect handles, so nothing is captured until the
    // permission callback moves it to FACE.
    var phase               by remember { mutableStateOf(CapturePhase.PERMISSION) }
    // Written by the captureFace frame callback and read by the gate ring; while it is null, all
    // three indicators show as not passed.
    var faceState           by remember { mutableStateOf<FaceFrameState?>(null) }
    var statusText          by remember { mutableStateOf("Requesting permissions…") }
    // Holds the face result between the two effects, because the voice effect runs in a separate
    // coroutine that starts only after phase becomes VOICE.
    var faceResult          by remember { mutableStateOf<FaceCaptureResult?>(null) }

    // ── Permissions launcher ──────────────────────────────────────────────────
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted ->
        val ok = granted[Manifest.permission.CAMERA] == true &&
                 granted[Manifest.permission.RECORD_AUDIO] == true
        // Both permissions must be granted; a key missing from the map compares null == true,
        // which is false, so it counts as denied.
        if (ok) {
            phase = CapturePhase.FACE
            statusText = directionPrompt(livenessDirection)
        } else {
            // On denial, phase stays PERMISSION, so neither capture effect ever does anything.
            onError("Camera and microphone permissions required.")
        }
    }

    // Keyed on Unit, so this runs once when the screen enters composition. launch only starts the
    // request and returns, so init(context) runs without waiting for the user's answer.
    LaunchedEffect(Unit) {
        permLauncher.launch(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
        BiosigCaptureEngine.init(context)
    }

    // ── Phase transitions ────────────────────────────────────────────────────

    /** Face phase: capture, then move to VOICE. */
    LaunchedEffect(phase) {
        // Keyed on phase, so Compose cancels and restarts this block on every phase change; the
        // check limits the work to the FACE phase.
        if (phase == CapturePhase.FACE) {
            try {
                val result = BiosigCaptureEngine.captureFace(
                    context         = context,
                    lifecycleOwner  = lifecycleOwner,
                    livenessDirection = livenessDirection,
                ) { state -> faceState = state }
                // Stored before phase changes, so the voice effect launched by the switch to VOICE
                // can read it.
                faceResult = result
                phase      = CapturePhase.VOICE
                statusText = "Now say the phrase aloud…"
            } catch (e: CancellationException) {
                // The screen left composition or the phase moved on: no capture failed.
                throw e
            } catch (e: Exception) {
                // The phase stays FACE after a failure, so the capture is not retried unless phase
                // changes again.
                onError("Face capture failed: ${e.message}")
            }
        }
    }

    /**
     * Voice phase: capture the spoken phrase, then hand face and voice
     * results to onComplete.
     */
    LaunchedEffect(phase) {
        // Same keying as the face effect; this one acts only once phase is VOICE.
        if (phase == CapturePhase.VOICE) {
            try {
                val vResult = BiosigCaptureEngine.captureVoice(
                    context      = context,
                    phrase       = phrase,
                    enrollMode   = (mode == "enroll"),
                )
                // If no face result exists, this reports an error and leaves the effect through
                // return@LaunchedEffect, so phase stays VOICE and onComplete is not called.
                val fResult = faceResult ?: run {
                    onError("Face data missing")
                    return@LaunchedEffect
                }
                // No effect handles SUBMITTING, so neither capture restarts; the ring border also
                // stops pulsing and the recording row disappears.
                phase      = CapturePhase.SUBMITTING
                // For example, mode "enroll" shows "Saving enrollment…", and any other mode string
                // shows "Verifying…".
                statusText = if (mode == "enroll") "Saving enrollment…" else "Verifying…"
                onComplete(CaptureBundle(face = fResult, voice = vResult))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onError("Voice capture failed: ${e.message}")
            }
        }
    }

    // ── UI ────────────────────────────────────────────────────────────────────
    val infiniteTransition = rememberInfiniteTransition(label = "pulse")
    // Swings from 0.5 to 1.0 over 900 ms and back, endlessly. The same value drives the pulsing
    // ring border in FACE and the red recording dot in VOICE.
    val pulseAlpha by infiniteTransition.animateFloat(
        initialValue = 0.5f, targetValue = 1.0f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
        label         = "pa",
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0A0A0F)),
        contentAlignment = Alignment.Center,
    ) {
        // Reads faceState once, so all three indicators in this composition use the same frame.
        val state = faceState

        Column(
            modifier           = Modifier
                .fillMaxWidth()
                .padding(horizontal = 28.dp),
            verticalArrangement   = Arrangement.Top,
            horizontalAlignment   = Alignment.CenterHorizontally,
        ) {
            // ── Phrase display ──────────────────────────────────────────────
            Text(
                "SAY THIS PHRASE",
                color      = Color(0xFF7B61FF),
                fontSize   = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 4.sp,
            )
            Spacer(Modifier.height(12.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFF1A1A2E))
                    .border(1.dp, Color(0xFF7B61FF), RoundedCornerShape(12.dp))
                    .padding(horizontal = 16.dp, vertical = 20.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    phrase,
                    color     = Color.White,
                    fontSize  = 20.sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                )
            }

            Spacer(Modifier.height(24.dp))

            Text("LIVENESS CHECK", color = Color(0xFF555555), fontSize = 11.sp, letterSpacing = 3.sp)
            Spacer(Modifier.height(8.dp))
            Text(
                directionPrompt(livenessDirection),
                color     = Color(0xFFCCCCCC),
                fontSize  = 15.sp,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(32.dp))

            // ── Liveness gate ring ──────────────────────────────────────────
            Box(
                modifier = Modifier
                    .size(180.dp)
                    .clip(CircleShape)
                    .background(Color(0xFF111120))
                    .border(
                        2.dp,
                        if (phase == CapturePhase.FACE)
                            Color(0xFF7B61FF).copy(alpha = pulseAlpha)
                        else Color(0xFF2A2A3A),
                        CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    GateIndicator("Face",  state?.faceDetected      ?: false)
                    GateIndicator("Blink", state?.blinkDetected     ?: false)
                    // The label comes from the raw direction string with its first character
                    // uppercased, so "left" shows "Left" and "nod" shows "Nod".
                    GateIndicator(livenessDirection.replaceFirstChar { it.uppercase() },
                                  state?.movementDetected  ?: false)
                }
            }

            Spacer(Modifier.height(24.dp))

            // ── Voice phase indicator ───────────────────────────────────────
            if (phase == CapturePhase.VOICE) {
                // Live countdown from 40s to 0
                var secondsLeft by remember { mutableStateOf(40) }
                // Keyed on Unit inside the VOICE branch. It starts when the branch enters
                // composition and is cancelled when phase leaves VOICE, and the remembered
                // secondsLeft is dropped along with it. This countdown is display only and does
                // not end the recording.
                LaunchedEffect(Unit) {
                    secondsLeft = 40
                    // Forty one-second ticks take the display from 40 to 0, and the loop then
                    // stops at 0.
                    while (secondsLeft > 0) {
                        delay(1000)
                        secondsLeft--
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(modifier = Modifier.size(10.dp).clip(CircleShape)
                        .background(Color(0xFFFF4444).copy(alpha = pulseAlpha)))
                    Text(
                        "Recording… ${secondsLeft}s left — speak the full phrase",
                        color = Color(0xFFAAAAAA), fontSize = 13.sp,
                    )
                }
            }

            Spacer(Modifier.height(24.dp))

            Text(
                statusText,
                color     = Color(0xFF888888),
                fontSize  = 13.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Shows a green dot and label when pass is true, and dim grey ones otherwise.
 */
@Composable
private fun GateIndicator(label: String, pass: Boolean) {
    Row(
        modifier = Modifier.padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(
            modifier = Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(if (pass) Color(0xFF44FF88) else Color(0xFF333344)),
        )
        Text(label, color = if (pass) Color(0xFF44FF88) else Color(0xFF555566), fontSize = 11.sp)
    }
}

/**
 * Lowercases the input first, so "LEFT" and "Left" both match "left". Any unrecognized direction
 * falls back to the generic prompt. The result is used both as the status text after permission
 * and as the liveness instruction.
 */
private fun directionPrompt(direction: String) = when (direction.lowercase()) {
    "left"  -> "Turn your head slowly to the left"
    "right" -> "Turn your head slowly to the right"
    "nod"   -> "Nod your head slowly downward"
    else    -> "Follow the liveness prompt"
}
