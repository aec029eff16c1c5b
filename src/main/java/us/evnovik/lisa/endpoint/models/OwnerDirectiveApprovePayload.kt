/*
 * A serializable pair of string identifiers, sessionId and directiveId, with no validation.
 */
package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

@Serializable
data class OwnerDirectiveApprovePayload(
    val sessionId: String,
    val directiveId: String,
)
