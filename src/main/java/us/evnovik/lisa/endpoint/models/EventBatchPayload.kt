/*
 * Serializable wrapper that carries a list of EndpointTelemetryEvent values as one object.
 */
package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

@Serializable
data class EventBatchPayload(
    val events: List<EndpointTelemetryEvent>
)
