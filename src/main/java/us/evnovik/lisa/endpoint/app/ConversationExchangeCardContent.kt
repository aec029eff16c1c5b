/*
 * Renders one conversation exchange as the body of a card: the request text sits beside wrapping
 * tag chips, followed by the response, metadata lines, an optional execution line and two buttons
 * that hand the exchange back to the caller. As an extension on ColumnScope it can only be called
 * from column-scoped content, such as a card's content lambda. The card keeps no state of its own,
 * and all actions go through the onLoad and onSpeak callbacks.
 */
package us.evnovik.lisa.endpoint.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import us.evnovik.lisa.endpoint.models.LisaConversationExchange

// Content of an ElevatedCard in the conversation history list.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.ConversationExchangeCardContent(
    exchange: LisaConversationExchange,
    onLoad: (LisaConversationExchange) -> Unit,
    onSpeak: (LisaConversationExchange) -> Unit,
) {
    // Inner padding of 16dp frames the card body, and a 6dp gap separates each line.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // SpaceBetween pins the request text to the start and the chip group to the end of the
        // full-width row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(exchange.requestText, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            // FlowRow moves chips onto another line when they don't fit beside the request text.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                ExchangeTags(exchange = exchange)
            }
        }

        Text(exchange.responseText, style = MaterialTheme.typography.bodyMedium)
        Text("Intent: ${exchange.interpretedIntent}", style = MaterialTheme.typography.bodySmall)
        Text("Authority: ${exchange.authority}", style = MaterialTheme.typography.bodySmall)
        Text("Target: ${formatTarget(exchange.targetDeviceId)}", style = MaterialTheme.typography.bodySmall)
        Text("Preview: ${exchange.preview}", style = MaterialTheme.typography.bodySmall)
        // The execution line appears only when the summary is non-null and non-blank, so a summary
        // of "  " is hidden.
        exchange.executionSummary?.takeIf { it.isNotBlank() }?.let { summary ->
            Text("Execution: $summary", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons pass the whole exchange object to their callbacks.
            OutlinedButton(onClick = { onLoad(exchange) }) {
                LoadLabel()
            }
            TextButton(onClick = { onSpeak(exchange) }) {
                SpeakLabel()
            }
        }
    }
}

@Composable
private fun ExchangeTags(exchange: LisaConversationExchange) {
    // Keyed on exchange, so the list is rebuilt only when a different exchange arrives. It always
    // holds three tags: for example, remoteEligible true with a null target gives [authority,
    // "remote", "shared"].
    val tags = remember(exchange) {
        buildList {
            add(exchange.authority)
            add(if (exchange.remoteEligible) "remote" else "local")
            add(exchange.targetDeviceId?.takeIf { it.isNotBlank() } ?: "shared")
        }
    }
    tags.forEach { tag ->
        FilterChip(
            selected = false,
            enabled = false,
            onClick = {},
            label = { Text(tag) },
        )
    }
}
