package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

/**
 * Decoding requires the commands key, though an empty list is accepted.
 */
@Serializable
data class PendingCommandsResponse(val commands: List<PendingCommand>)
