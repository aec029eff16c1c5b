/*
 * Serializable wrapper holding a required list of conversation exchanges.
 */
package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

@Serializable
data class LisaConversationHistoryResponse(
    val exchanges: List<LisaConversationExchange>
)
