package us.evnovik.lisa.endpoint.app.biosig

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * MIAB notice drawn over the gate: shows the status it was given, refreshed once from the daemon,
 * and closes on a tap (to view) or on the bell.
 */
@Composable
fun MiabOverlay(
    daemonUrl: String,
    status: MiabStatusResponse,
    onTapToView: () -> Unit,
    onBellPress: () -> Unit,
) {
    // A new status from the caller replaces the shown value, including any earlier refresh.
    var shown by remember(status) { mutableStateOf(status) }
    // The status is refreshed once per daemonUrl and status pair. A null reply keeps the given
    // status.
    LaunchedEffect(daemonUrl, status) {
        BiosigClient.miabStatus(daemonUrl)?.let { shown = it }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xCC000000))
            .clickable(onClick = onTapToView),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(28.dp)
                .background(Color(0xFF16161F), RoundedCornerShape(12.dp))
                .border(1.dp, Color(0xFFC9A84C), RoundedCornerShape(12.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text("MIAB", color = Color(0xFFC9A84C), fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 3.sp)
                Button(
                    onClick = onBellPress,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2A2A35)),
                ) { Text("Bell") }
            }
            Spacer(Modifier.height(12.dp))
            // The wording is "1 new message" but "3 new messages from X". If hasMessage is true
            // with count 0, it reads "0 new messages".
            Text(
                if (shown.hasMessage) {
                    "${shown.count} new message${if (shown.count == 1) "" else "s"}" + (shown.from?.let { " from $it" } ?: "")
                } else {
                    "No new messages"
                },
                color = Color(0xFFE8E8E8),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            shown.preview?.let {
                Spacer(Modifier.height(6.dp))
                Text(it, color = Color(0xFF888888), fontSize = 13.sp)
            }
            Spacer(Modifier.height(12.dp))
            Text("Tap to view", color = Color(0xFF7B61FF), fontSize = 12.sp)
        }
    }
}
