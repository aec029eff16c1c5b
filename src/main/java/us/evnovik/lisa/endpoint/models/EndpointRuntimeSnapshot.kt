/*
 * Holds one immutable picture of the endpoint's runtime state: service and local API status, sync
 * progress, enrollment and trust, command progress and enforcement flags. As a serializable data
 * class, it can be encoded and decoded with kotlinx.serialization, and changes are made with
 * copy() rather than by mutation.
 */
package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills any field missing from the input with it. The
 * base URL default is a fixed literal, not built from the host or port fields, so changing one
 * does not update the other.
 */
@Serializable
data class EndpointRuntimeSnapshot(
    val serviceRunning: Boolean = false,
    val localApiEnabled: Boolean = true,
    val localApiBindHost: String = "127.0.0.1",
    val localApiAdvertisedHost: String = "127.0.0.1",
    val localApiPort: Int = LocalApiSecurityConfig.DEFAULT_PORT,
    val localApiBaseUrl: String = "http://127.0.0.1:8787",
    val localApiAuthRequired: Boolean = true,
    val localApiPrivateNetworkOnly: Boolean = true,
    val localApiTokenHint: String? = null,
    val localApiAuthToken: String? = null,
    val dbReady: Boolean = false,
    val policyLoaded: Boolean = false,
    val syncReady: Boolean = false,
    val enrolled: Boolean = false,
    val mode: String = "guard",
    val riskScore: Int = 0,
    val trustState: String = "pending",
    val deviceId: String? = null,
    val gatewayUrl: String = "http://192.168.1.31:8787",
    val lastSyncAt: String? = null,
    val nextSyncAt: String? = null,
    val syncIntervalSeconds: Int = 300,
    val syncCycleCount: Int = 0,
    val localPolicyVersion: String? = null,
    val lastCommandType: String? = null,
    val lastCommandStatus: String? = null,
    val lastCommandResult: String? = null,
    val lastCommandAt: String? = null,
    val commandStage: String? = null,
    val commandProgressPercent: Int = 0,
    val operationState: String? = null,
    val upgradeState: String? = null,
    val pendingCommandCount: Int = 0,
    val quarantineActive: Boolean = false,
    val actionsBlocked: Boolean = false,
    val enforcementReason: String? = null,
    val lastError: String? = null,
    val lastUpdated: String = ""
)
