/*
 * Serializable result holding one exchange, with directiveId and directiveStatus defaulting to
 * null when omitted from input.
 */
package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

@Serializable
data class LisaConversationExecuteResponse(
    val exchange: LisaConversationExchange,
    val directiveId: String? = null,
    val directiveStatus: String? = null
)
