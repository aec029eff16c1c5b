/*
 * Derives the agency dashboard view model from one EndpointRuntimeSnapshot using pure functions
 * with no shared state. buildAgencyDashboardModel builds the threat banner once and hands it to
 * the activity feed, so the headline, severity and feed agree on whether a threat is shown. The
 * health score is computed separately and mapped to a headline through fixed bands. The trust
 * label and recommended action each take the first matching condition in a fixed priority order.
 */
package us.evnovik.lisa.endpoint.app

import kotlin.math.roundToInt
import us.evnovik.lisa.endpoint.app.ui.valueOrNone
import us.evnovik.lisa.endpoint.app.ui.valueOrPending
import us.evnovik.lisa.endpoint.models.EndpointRuntimeSnapshot

internal fun buildAgencyDashboardModel(snapshot: EndpointRuntimeSnapshot): AgencyDashboardModel {
  val threatBanner = buildThreatBanner(snapshot)
  val deviceHealthScore = calculateDeviceHealthScore(snapshot)
  val activityFeed = buildAgencyActivityFeed(snapshot, threatBanner)
  // Uses the command time only when the most recent command was an optimization; otherwise the
  // snapshot's general update time is shown.
  val optimizedAt = if (snapshot.lastCommandType == "device-optimize") valueOrPending(snapshot.lastCommandAt) else valueOrPending(snapshot.lastUpdated)
  val optimizationState = when {
    snapshot.lastCommandType == "device-optimize" -> "Optimization active"
    snapshot.pendingCommandCount > 0 -> "Optimization queued"
    else -> "Optimization ready"
  }
  val optimizationDetail = when {
    // A blank optimize result falls through to the pending-count or default text instead of
    // producing an empty sentence.
    snapshot.lastCommandType == "device-optimize" && !snapshot.lastCommandResult.isNullOrBlank() -> snapshot.lastCommandResult
    snapshot.pendingCommandCount > 0 -> "Protection is finishing ${snapshot.pendingCommandCount} background task(s)."
    else -> "Run optimization to refresh protection, sync health, and endpoint performance."
  }
  return AgencyDashboardModel(
    protectionTitle = when {
      // Branch order matters: a banner overrides the healthy flags, and Protected needs running,
      // sync and policy all true.
      threatBanner != null -> "Threat detected"
      snapshot.serviceRunning && snapshot.syncReady && snapshot.policyLoaded -> "Protected"
      snapshot.serviceRunning -> "Monitoring"
      else -> "Starting protection"
    },
    protectionDetail = when {
      threatBanner != null -> "VQ/LISA protection is active and responding on the backend."
      snapshot.serviceRunning -> "VQ/LISA is actively monitoring this device and standing guard."
      else -> "VQ/LISA protection is preparing secure services for this device."
    },
    protectionSeverity = threatBanner?.severity ?: if (snapshot.serviceRunning) "safe" else "controlled",
    statusChips = listOf(
      "Protection" to snapshot.serviceRunning,
      "Sync" to snapshot.syncReady,
      "Policy" to snapshot.policyLoaded,
      "Trust" to !snapshot.quarantineActive,
    ),
    threatBanner = threatBanner,
    healthScore = deviceHealthScore,
    healthHeadline = healthHeadline(deviceHealthScore),
    healthSummary = "${trustLabel(snapshot)} posture · last secure sync ${valueOrPending(snapshot.lastSyncAt)}",
    healthMetrics = listOf(
      "Protection runtime" to (if (snapshot.serviceRunning) "Online" else "Starting"),
      "Policy state" to (if (snapshot.policyLoaded) "Loaded" else "Loading"),
      "Sync cadence" to (if (snapshot.syncReady) "Healthy" else "Pending"),
      "Trust posture" to snapshot.trustState.uppercase(),
    ),
    optimizationHeadline = optimizationState,
    optimizationSummary = "$optimizationDetail Last optimized state: $optimizedAt.",
    optimizationRecommendation = recommendedAgencyAction(snapshot),
    optimizeButtonLabel = "Optimize Now",
    activityFeed = activityFeed,
  )
}

/**
 * Starts at 55, adds up to 48 for healthy flags, subtracts 18 for a non-blank error and a quarter
 * of the clamped risk score, then clamps to 0..100. Example: every flag healthy, no error and risk
 * 40 gives 55+48=103, minus 10, so 93.
 */
internal fun calculateDeviceHealthScore(snapshot: EndpointRuntimeSnapshot): Int {
  var score = 55
  if (snapshot.serviceRunning) score += 12
  if (snapshot.dbReady) score += 10
  if (snapshot.policyLoaded) score += 8
  if (snapshot.syncReady) score += 6
  if (snapshot.enrolled) score += 4
  if (!snapshot.quarantineActive) score += 4
  if (!snapshot.actionsBlocked) score += 4
  if (!snapshot.lastError.isNullOrBlank()) score -= 18
  // Risk is clamped first so this penalty stays within 0..25; risk 37 gives 9.25, which rounds to
  // 9.
  score -= (snapshot.riskScore.coerceIn(0, 100) * 0.25f).roundToInt()
  return score.coerceIn(0, 100)
}

/**
 * Entries are added in priority order: banner, runtime state, last sync, optimization status, then
 * policy version. A completed optimization replaces the queued entry when both conditions hold.
 */
internal fun buildAgencyActivityFeed(
  snapshot: EndpointRuntimeSnapshot,
  threatBanner: AgencyThreatBanner? = buildThreatBanner(snapshot),
): List<AgencyActivityEntry> {
  val items = mutableListOf<AgencyActivityEntry>()
  val policyVersion = snapshot.localPolicyVersion
  if (threatBanner != null) {
    items += AgencyActivityEntry(
      title = threatBanner.title,
      detail = threatBanner.detail,
      severity = threatBanner.severity,
    )
  }
  items += AgencyActivityEntry(
    title = if (snapshot.serviceRunning) "Protection active" else "Protection starting",
    detail = if (snapshot.serviceRunning) {
      "VQ/LISA monitoring is active for this device."
    } else {
      "Endpoint services are preparing secure monitoring."
    },
    severity = if (snapshot.serviceRunning) "safe" else "controlled",
  )
  items += AgencyActivityEntry(
    title = "Last secure sync",
    detail = valueOrPending(snapshot.lastSyncAt),
    severity = if (snapshot.syncReady) "safe" else "controlled",
  )
  if (snapshot.lastCommandType == "device-optimize") {
    items += AgencyActivityEntry(
      title = "Optimization completed",
      detail = snapshot.lastCommandResult ?: "Device optimization request completed.",
      severity = "safe",
    )
  } else if (snapshot.pendingCommandCount > 0) {
    items += AgencyActivityEntry(
      title = "Optimization queued",
      detail = "${snapshot.pendingCommandCount} background task(s) are still being processed.",
      severity = "controlled",
    )
  }
  if (!policyVersion.isNullOrBlank()) {
    items += AgencyActivityEntry(
      title = "Policy version",
      detail = policyVersion,
      severity = "safe",
    )
  }
  // Caps the feed at five entries, keeping insertion order.
  return items.take(5)
}

/**
 * Returns null through the elvis return when no condition matches; otherwise the first matching
 * condition supplies the detail, so a non-blank error outranks quarantine, blocked actions and
 * high risk. Severity is critical for quarantine or risk of at least 95, else high, so risk 90
 * without quarantine yields high.
 */
private fun buildThreatBanner(snapshot: EndpointRuntimeSnapshot): AgencyThreatBanner? {
  val detail = when {
    !snapshot.lastError.isNullOrBlank() -> snapshot.lastError
    snapshot.quarantineActive -> valueOrNone(snapshot.enforcementReason)
    snapshot.actionsBlocked -> "The device is under temporary action restrictions while protection stabilizes."
    snapshot.riskScore >= 80 -> "Risk score ${snapshot.riskScore} requires active backend monitoring."
    else -> null
  } ?: return null
  return AgencyThreatBanner(
    title = "Threat detected. Protection active.",
    detail = detail,
    severity = if (snapshot.quarantineActive || snapshot.riskScore >= 95) "critical" else "high",
  )
}

/**
 * Bands are checked top down, so 85 maps to strong, 84 to stable and 44 to degraded.
 */
private fun healthHeadline(score: Int): String = when {
  score >= 85 -> "Phone health is strong"
  score >= 65 -> "Phone health is stable"
  score >= 45 -> "Phone health needs attention"
  else -> "Phone health is degraded"
}

/**
 * Quarantine and blocked actions override the reported trust state; any other value is shown with
 * its first character capitalised, so review becomes Review.
 */
private fun trustLabel(snapshot: EndpointRuntimeSnapshot): String = when {
  snapshot.quarantineActive -> "Quarantined"
  snapshot.actionsBlocked -> "Restricted"
  snapshot.trustState.equals("trusted", ignoreCase = true) -> "Trusted"
  else -> snapshot.trustState.replaceFirstChar { it.uppercase() }
}

/**
 * Conditions are checked in priority order, so a quarantined device that also has an error still
 * gets the containment message.
 */
private fun recommendedAgencyAction(snapshot: EndpointRuntimeSnapshot): String = when {
  snapshot.quarantineActive -> "Protection is containing a threat. Keep the device online while VQ/LISA finishes review."
  !snapshot.lastError.isNullOrBlank() -> "Run optimization after reviewing the current protection alert."
  !snapshot.syncReady -> "Run optimization to refresh secure sync and runtime health."
  snapshot.pendingCommandCount > 0 -> "Optimization is already working through background tasks."
  else -> "No urgent action is required, but optimization can still refresh device health."
}
