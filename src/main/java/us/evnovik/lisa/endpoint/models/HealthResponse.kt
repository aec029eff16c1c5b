/*
 * Holds one serializable snapshot of service status, grouping local API settings, readiness flags,
 * sync timing, command progress and enforcement state, with every time value carried as a plain
 * string.
 */
package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

/**
 * No property has a default, so kotlinx.serialization requires every field when decoding: a
 * nullable field must still be present, though its value may be null. Serialized names match the
 * property names exactly, since none uses SerialName.
 */
@Serializable
data class HealthResponse(
    val ok: Boolean,
    val serviceRunning: Boolean,
    val localApiEnabled: Boolean,
    val localApiBindHost: String,
    val localApiAdvertisedHost: String,
    val localApiPort: Int,
    val localApiBaseUrl: String,
    val localApiAuthRequired: Boolean,
    val localApiPrivateNetworkOnly: Boolean,
    val localApiTokenHint: String?,
    val localApiAuthToken: String?,
    val dbReady: Boolean,
    val policyLoaded: Boolean,
    val syncReady: Boolean,
    val enrolled: Boolean,
    val mode: String,
    val riskScore: Int,
    val trustState: String,
    val deviceId: String?,
    val gatewayUrl: String,
    val lastSyncAt: String?,
    val nextSyncAt: String?,
    val syncIntervalSeconds: Int,
    val syncCycleCount: Int,
    val localPolicyVersion: String?,
    val lastCommandType: String?,
    val lastCommandStatus: String?,
    val lastCommandResult: String?,
    val lastCommandAt: String?,
    val commandStage: String?,
    val commandProgressPercent: Int,
    val operationState: String?,
    val upgradeState: String?,
    val pendingCommandCount: Int,
    val quarantineActive: Boolean,
    val actionsBlocked: Boolean,
    val enforcementReason: String?,
    val lastError: String?,
    val timestamp: String
)
