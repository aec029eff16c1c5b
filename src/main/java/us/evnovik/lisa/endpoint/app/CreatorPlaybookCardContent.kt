/*
 * Shows one stored playbook as a card body: its name, its directive and a target label, then Run
 * and Delete buttons. The composable keeps no state of its own, and both buttons simply hand the
 * playbook back to the caller's callbacks.
 */
package us.evnovik.lisa.endpoint.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import us.evnovik.lisa.endpoint.storage.CreatorPlaybook

@Composable
internal fun CreatorPlaybookCardContent(
    playbook: CreatorPlaybook,
    onRun: (CreatorPlaybook) -> Unit,
    onDelete: (CreatorPlaybook) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.padding(12.dp)) {
        Text(playbook.name, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        Text(playbook.directive, style = MaterialTheme.typography.bodySmall)
        // Only the exact, case-sensitive value "fleet" is labelled as fleet; any other scope value
        // is shown as the selected endpoint.
        Text("Target: ${if (playbook.targetScope == "fleet") "fleet" else "selected endpoint"}", style = MaterialTheme.typography.bodySmall)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Neither button asks for confirmation or disables itself, so each tap calls its
            // callback again.
            FilledTonalButton(onClick = { onRun(playbook) }) { Text("Run") }
            OutlinedButton(onClick = { onDelete(playbook) }) { Text("Delete") }
        }
    }
}
