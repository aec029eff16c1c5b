/*
 * Carries one device's admin view as a serializable value: enrollment, trust state, tokens,
 * certificate, policy, heartbeat, risk score and pending and acknowledged commands.
 */
package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding; any other missing field makes decoding fail.
 */
@Serializable
data class AdminDeviceDetail(
    val deviceId: String,
    val ownerId: String? = null,
    val enrolledAt: String,
    val trustState: String,
    val accessToken: String,
    val refreshToken: String,
    val deviceCertificate: String,
    val policyVersion: String,
    val lastHeartbeatAt: String? = null,
    val lastRiskScore: Int,
    val pendingCommands: List<PendingCommand> = emptyList(),
    val acknowledgedCommands: List<PendingCommand> = emptyList(),
)
