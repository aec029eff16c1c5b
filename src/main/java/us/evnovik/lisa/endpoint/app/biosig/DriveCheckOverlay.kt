package us.evnovik.lisa.endpoint.app.biosig

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Drive check: polls the daemon's drive status every 2 s, shows presence, step and fleet-ack
 * progress, and calls onDriveReady once the drive is present and ready for a session.
 */
@Composable
fun DriveCheckOverlay(daemonUrl: String, onDriveReady: () -> Unit) {
    // Keeping the latest callback lets the polling loop call it without restarting when the
    // callback changes.
    val currentOnDriveReady by rememberUpdatedState(onDriveReady)
    var status by remember { mutableStateOf<DriveStatusResponse?>(null) }

    // A new daemonUrl cancels this loop and starts a fresh one. Leaving composition cancels it
    // too.
    LaunchedEffect(daemonUrl) {
        while (true) {
            // driveStatus never returns null. An unreachable daemon shows as absent, so polling
            // simply continues.
            val s = BiosigClient.driveStatus(daemonUrl)
            status = s
            if (s.present && s.readyForSession) {
                // The ready callback fires at most once per loop. Polling stops right after it,
                // with no further delay.
                currentOnDriveReady()
                break
            }
            delay(2_000L)
        }
    }

    val s = status
    val ack = s?.fleetAck
    val hint = when {
        s == null -> "Checking drive…"
        !s.present -> "Insert the biosig drive."
        // A pending fleet ack is reported ahead of "preparing session", but only when acks are
        // required and have not yet passed.
        ack != null && ack.required > 0 && !ack.passed -> "Waiting for fleet ACK…"
        !s.readyForSession -> "Drive present — preparing session…"
        else -> "Drive ready."
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0A0A0F))
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "MOTHER LISA",
            color = Color(0xFFC9A84C),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 4.sp,
        )
        Spacer(Modifier.height(16.dp))
        Text("Drive check", color = Color(0xFFE8E8E8), fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Text(hint, color = Color(0xFF888888), fontSize = 13.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(24.dp))
        DriveRow("Drive", if (s?.present == true) "present" else "not detected", s?.present == true)
        // This row turns green on step2Ready, not on the step number shown.
        DriveRow("Step", "${s?.step ?: 0}", s?.step2Ready == true)
        DriveRow("Enrolled", if (s?.enrolled == true) "yes" else "no", s?.enrolled == true)
        DriveRow("Session", if (s?.readyForSession == true) "ready" else "not ready", s?.readyForSession == true)
        // Checking required > 0 also keeps the progress division below from dividing by zero. For
        // example, 2 of 3 gives 0.67.
        if (ack != null && ack.required > 0) {
            Spacer(Modifier.height(16.dp))
            DriveRow("Fleet ACK", "${ack.received}/${ack.required} (${ack.status})", ack.passed)
            Spacer(Modifier.height(8.dp))
            LinearProgressIndicator(
                progress = { ack.received.toFloat() / ack.required },
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF7B61FF),
                trackColor = Color(0xFF2A2A3A),
            )
            if (ack.pending.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Text("Waiting on ${ack.pending.joinToString()}", color = Color(0xFF888888), fontSize = 12.sp)
            }
        }
    }
}

@Composable
private fun DriveRow(label: String, value: String, ok: Boolean) {
    Text(
        "$label: $value",
        modifier = Modifier.padding(vertical = 3.dp),
        color = if (ok) Color(0xFF44FF88) else Color(0xFF888888),
        fontSize = 14.sp,
    )
}
