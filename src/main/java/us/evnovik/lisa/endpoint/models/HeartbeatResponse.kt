/*
 * Serializable heartbeat reply holding an acceptance flag, server time as text, refresh and
 * command flags, and trust state.
 */
package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatResponse(
    val accepted: Boolean,
    val serverTime: String,
    val policyRefreshRequired: Boolean,
    val commandAvailable: Boolean,
    val trustState: String
)
