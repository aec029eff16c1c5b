/*
 * Serializable reply that wraps exactly one LisaConversationExchange under the exchange key.
 */
package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

@Serializable
data class LisaConversationSendResponse(
    val exchange: LisaConversationExchange,
)
