package us.evnovik.lisa.endpoint.sync

import kotlinx.serialization.Serializable

/**
 * Body of one event sent to the LISA risk engine by [LisaRiskReporter].
 */
@Serializable
data class LisaEventPayload(
    val source: String,
    val eventType: String,
    val deviceType: String,
    val userIdHash: String,
    val riskScore: Int,
    val anomalyFlags: List<String>,
    val metadata: Map<String, String>,
    val tags: List<String>,
)
