/*
 * Serializable record of an owner session: its ids, time window, scope, step-up check and status,
 * with the device label optional.
 */
package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

@Serializable
data class OwnerSessionResponse(
    val sessionId: String,
    val ownerId: String,
    val deviceLabel: String? = null,
    val startedAt: String,
    val expiresAt: String,
    val scope: String,
    val stepUpVerified: Boolean,
    val status: String
)
