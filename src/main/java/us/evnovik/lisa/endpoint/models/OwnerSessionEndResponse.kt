package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

/**
 * Response to owner session teardown.
 */
@Serializable
data class OwnerSessionEndResponse(
    val closed: Boolean,
    val sessionId: String,
)
