/*
 * Shows a directive record as up to three severity badges: its authority, its status, and an
 * approval badge only when the record requires approval.
 */
package us.evnovik.lisa.endpoint.app

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import us.evnovik.lisa.endpoint.models.OwnerDirectiveRecordDto

@Composable
private fun FlowRowScope.DirectiveRecordBadges(
    directive: OwnerDirectiveRecordDto,
) {
    SeverityBadge(directive.authority, directive.authority.uppercase())
    // Only the executed status gets the safe severity; every other status, including
    // awaiting-approval, shows as controlled.
    SeverityBadge(
        severity = if (directive.status == "executed") "safe" else "controlled",
        label = directive.status.uppercase(),
    )
    if (directive.requiresApproval) {
        SeverityBadge(
            severity = if (directive.status == "awaiting-approval") "high" else "controlled",
            label = if (directive.status == "awaiting-approval") "APPROVAL REQUIRED" else "APPROVED PATH",
        )
    }
}
