package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

/**
 * Both fields lack defaults, so decoding fails when either one is absent.
 */
@Serializable
data class OwnerSessionVerifyPayload(
    val sessionId: String,
    val stepUpPhrase: String,
)
