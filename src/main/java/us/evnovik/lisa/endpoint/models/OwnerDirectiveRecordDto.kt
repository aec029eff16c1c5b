package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

/**
 * All four fields are required when decoded, since none has a default.
 */
@Serializable
data class OwnerDirectiveRecordDto(
    val directiveId: String,
    val authority: String,
    val status: String,
    val requiresApproval: Boolean,
)
