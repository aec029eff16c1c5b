package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

/**
 * When decoded, only ownerId, lastHeartbeatAt and pendingCommands may be absent.
 */
@Serializable
data class AdminDeviceSummary(
    val deviceId: String,
    val ownerId: String? = null,
    val enrolledAt: String,
    val trustState: String,
    val policyVersion: String,
    val lastHeartbeatAt: String? = null,
    val lastRiskScore: Int,
    val pendingCommands: List<PendingCommand> = emptyList(),
)
