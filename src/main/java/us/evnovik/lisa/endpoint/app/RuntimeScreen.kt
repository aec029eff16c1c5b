/*
 * Lays out an EndpointRuntimeSnapshot as a scrolling console with gateway, runtime and command
 * cards, followed by a short list of quick-action buttons. The caller supplies both the snapshot
 * and the actions. Most fields pass through boolLabel, valueOrPending or valueOrNone before
 * display, while the interval, counts and progress are formatted inline. The screen keeps no state
 * of its own beyond the remembered scroll position, so a new snapshot shows up only when the
 * screen is called again with it.
 */
package us.evnovik.lisa.endpoint.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import us.evnovik.lisa.endpoint.app.ui.ConsoleCard
import us.evnovik.lisa.endpoint.app.ui.ConsoleCommandButton
import us.evnovik.lisa.endpoint.app.ui.ConsoleDivider
import us.evnovik.lisa.endpoint.app.ui.ConsoleMetricRow
import us.evnovik.lisa.endpoint.app.ui.ConsoleSectionLabel
import us.evnovik.lisa.endpoint.app.ui.NearBlack
import us.evnovik.lisa.endpoint.app.ui.boolLabel
import us.evnovik.lisa.endpoint.app.ui.valueOrNone
import us.evnovik.lisa.endpoint.app.ui.valueOrPending
import us.evnovik.lisa.endpoint.models.EndpointRuntimeSnapshot

@Composable
internal fun RuntimeScreen(
    snapshot: EndpointRuntimeSnapshot,
    runtimeActions: List<DashboardActionModel>,
) {
    // The background is applied before verticalScroll and the padding after it, so the padding
    // sits inside the scrolling content and scrolls with it. Each child, the final spacer
    // included, is separated by 16 dp.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(NearBlack)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Each section label is followed by a card with the same title. Within a card, dividers go
        // only between rows, never after the last one.
        ConsoleSectionLabel("Gateway")
        ConsoleCard("Gateway") {
            ConsoleMetricRow(label = "URL", value = snapshot.gatewayUrl)
            ConsoleDivider()
            ConsoleMetricRow(label = "Sync ready", value = boolLabel(snapshot.syncReady))
            ConsoleDivider()
            // The sync times, device ID and last update go through valueOrPending, while the
            // policy version and command fields use valueOrNone, so the helper chosen decides
            // which text an unset value gets.
            ConsoleMetricRow(label = "Last sync", value = valueOrPending(snapshot.lastSyncAt))
            ConsoleDivider()
            ConsoleMetricRow(label = "Next sync", value = valueOrPending(snapshot.nextSyncAt))
            ConsoleDivider()
            // The interval and counters are shown as the raw numbers, with only a unit suffix
            // where present, e.g. a syncIntervalSeconds of 300 reads as "300s".
            ConsoleMetricRow(label = "Interval", value = "${snapshot.syncIntervalSeconds}s")
            ConsoleDivider()
            ConsoleMetricRow(label = "Cycles", value = snapshot.syncCycleCount.toString())
        }

        ConsoleSectionLabel("Runtime")
        ConsoleCard("Runtime") {
            ConsoleMetricRow(label = "Service", value = boolLabel(snapshot.serviceRunning))
            ConsoleDivider()
            ConsoleMetricRow(label = "DB ready", value = boolLabel(snapshot.dbReady))
            ConsoleDivider()
            ConsoleMetricRow(label = "Policy loaded", value = boolLabel(snapshot.policyLoaded))
            ConsoleDivider()
            ConsoleMetricRow(label = "Policy version", value = valueOrNone(snapshot.localPolicyVersion))
            ConsoleDivider()
            ConsoleMetricRow(label = "Device ID", value = valueOrPending(snapshot.deviceId))
            ConsoleDivider()
            ConsoleMetricRow(label = "Last update", value = valueOrPending(snapshot.lastUpdated))
        }

        ConsoleSectionLabel("Command")
        ConsoleCard("Command") {
            ConsoleMetricRow(label = "Operation", value = valueOrNone(snapshot.operationState))
            ConsoleDivider()
            ConsoleMetricRow(label = "Stage", value = valueOrNone(snapshot.commandStage))
            ConsoleDivider()
            // The percentage is printed as given, with no checking or clamping here, so 45 reads
            // as "45%".
            ConsoleMetricRow(label = "Progress", value = "${snapshot.commandProgressPercent}%")
            ConsoleDivider()
            ConsoleMetricRow(label = "Last command", value = valueOrNone(snapshot.lastCommandType))
            ConsoleDivider()
            ConsoleMetricRow(label = "Status", value = valueOrNone(snapshot.lastCommandStatus))
            ConsoleDivider()
            ConsoleMetricRow(label = "Result", value = valueOrNone(snapshot.lastCommandResult))
            ConsoleDivider()
            ConsoleMetricRow(label = "Upgrade state", value = valueOrNone(snapshot.upgradeState))
            ConsoleDivider()
            ConsoleMetricRow(label = "Pending", value = snapshot.pendingCommandCount.toString())
        }

        // This label is drawn even when runtimeActions is empty, in which case nothing appears
        // under it.
        ConsoleSectionLabel("Quick actions")
        // At most five actions are shown, so list order decides which actions the user can run.
        runtimeActions.take(5).forEach { action ->
            ConsoleCommandButton(
                label = action.title,
                subtitle = action.subtitle,
                onClick = action.onClick,
            )
        }

        // Together with the 16 dp spacing before this spacer and the 20 dp bottom padding, this
        // leaves 44 dp between the last button and the end of the scroll content.
        Spacer(Modifier.height(8.dp))
    }
}
