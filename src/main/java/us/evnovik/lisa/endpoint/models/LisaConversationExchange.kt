package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

/**
 * Only targetDeviceId and executionSummary may be absent; every other field must appear when
 * decoded.
 */
@Serializable
data class LisaConversationExchange(
    val conversationId: String,
    val requestText: String,
    val responseText: String,
    val interpretedIntent: String,
    val authority: String,
    val targetDeviceId: String? = null,
    val preview: String,
    val executionSummary: String? = null,
    val remoteEligible: Boolean,
    val requiresApproval: Boolean,
)
