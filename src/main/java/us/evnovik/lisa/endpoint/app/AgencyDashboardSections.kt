package us.evnovik.lisa.endpoint.app

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import us.evnovik.lisa.endpoint.app.ui.valueOrPending
import us.evnovik.lisa.endpoint.models.EndpointRuntimeSnapshot
import us.evnovik.lisa.endpoint.storage.EndpointSessionStore

// The six sections of the agency dashboard, each one card of the dashboard's list.

@Composable
private fun AgencySectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

@Composable
private fun AgencyRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, style = MaterialTheme.typography.bodySmall)
        Text(value, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
    }
}

/** Protection status: the headline, its severity and one chip per protection flag. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AgencyDashboardAgencySection(model: AgencyDashboardModel, snapshot: EndpointRuntimeSnapshot) {
    AgencySectionCard("Protection") {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                model.protectionTitle,
                modifier = Modifier.weight(1f, fill = false),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
            SeverityBadge(model.protectionSeverity, model.protectionSeverity.uppercase())
        }
        Text(model.protectionDetail, style = MaterialTheme.typography.bodyMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            model.statusChips.forEach { (label, on) ->
                SeverityBadge(if (on) "safe" else "high", "$label ${if (on) "on" else "off"}")
            }
        }
        Text(
            "Mode ${snapshot.mode} · risk ${snapshot.riskScore} · device ${valueOrPending(snapshot.deviceId)}",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
internal fun AgencyDashboardThreatSection(threat: AgencyThreatBanner) {
    AgencySectionCard(threat.title) {
        SeverityBadge(threat.severity, threat.severity.uppercase())
        Text(threat.detail, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Health score with its headline, posture summary and sub-metrics. */
@Composable
internal fun AgencyDashboardPerformanceSection(model: AgencyDashboardModel) {
    AgencySectionCard("Device health") {
        Text("${model.healthScore} / 100", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        LinearProgressIndicator(progress = { model.healthScore / 100f }, modifier = Modifier.fillMaxWidth())
        Text(model.healthHeadline, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
        Text(model.healthSummary, style = MaterialTheme.typography.bodySmall)
        model.healthMetrics.forEach { (metric, value) -> AgencyRow(metric, value) }
    }
}

/** The activity feed, highest priority first. */
@Composable
internal fun AgencyDashboardObservabilitySection(model: AgencyDashboardModel) {
    AgencySectionCard("Activity") {
        model.activityFeed.forEach { entry ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SeverityBadge(entry.severity, entry.severity.uppercase())
                Column {
                    Text(entry.title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                    Text(entry.detail, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/** Optimization state and recommendation; the button runs the optimize control and saves it. */
@Composable
internal fun AgencyDashboardDiagnosticsSection(
    model: AgencyDashboardModel,
    sessionStore: EndpointSessionStore,
    context: Context,
) {
    AgencySectionCard(model.optimizationHeadline) {
        Text(model.optimizationSummary, style = MaterialTheme.typography.bodySmall)
        Text("Recommended: ${model.optimizationRecommendation}", style = MaterialTheme.typography.bodyMedium)
        Button(onClick = {
            applyRuntimeControl(sessionStore, RuntimeControlAction.OPTIMIZE_DEVICE)
            Toast.makeText(context, "Device optimization requested", Toast.LENGTH_SHORT).show()
        }) {
            Text(model.optimizeButtonLabel)
        }
    }
}

@Composable
internal fun AgencyDashboardCreditsSection(model: AgencyDashboardModel) {
    AgencySectionCard("Protected by VQ/LISA") {
        Text("${model.protectionTitle} · health ${model.healthScore}/100", style = MaterialTheme.typography.bodySmall)
    }
}
