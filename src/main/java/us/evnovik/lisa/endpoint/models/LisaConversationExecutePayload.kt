/*
 * Serializable pair of session and conversation identifiers, both required non-null strings.
 */
package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

@Serializable
data class LisaConversationExecutePayload(
    val sessionId: String,
    val conversationId: String
)
