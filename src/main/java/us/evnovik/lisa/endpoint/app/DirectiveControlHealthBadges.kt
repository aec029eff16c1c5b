/*
 * Shows the owner session health and then the directive queue summary as two severity badges in a
 * flow row, each with its own severity and label.
 */
package us.evnovik.lisa.endpoint.app

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable

@Composable
private fun FlowRowScope.DirectiveControlHealthBadges(
    sessionHealth: OwnerSessionHealth,
    queueSummary: DirectiveQueueSummary,
) {
    SeverityBadge(sessionHealth.severity, sessionHealth.label)
    SeverityBadge(queueSummary.severity, queueSummary.label)
}
