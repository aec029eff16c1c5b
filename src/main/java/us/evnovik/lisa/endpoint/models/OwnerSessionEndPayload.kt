package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

/**
 * Request body for owner session teardown.
 */
@Serializable
data class OwnerSessionEndPayload(
    val sessionId: String,
)
