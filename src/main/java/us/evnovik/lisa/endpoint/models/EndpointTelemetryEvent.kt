package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

/**
 * Typed telemetry envelope for an endpoint event.
 */
@Serializable
data class EndpointTelemetryEvent(
    val eventType: String,
    val deviceId: String,
    val commandType: String,
    val policyVersion: String? = null,
    val riskScore: Int? = null,
    val occurredAt: String,
    val details: Map<String, String> = emptyMap()
)
