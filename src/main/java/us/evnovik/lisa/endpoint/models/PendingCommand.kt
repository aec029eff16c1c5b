package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Pending command. */
@Serializable
data class PendingCommand(
    val commandId: String,
    val type: String,
    val issuedAt: String,
    val status: String,
    val payload: JsonElement? = null,
)
