/*
 * Holds an endpoint's enrollment and enforcement state as one immutable value: trust and mode,
 * sync and policy details, quarantine and blocking flags, and the latest command's type, status,
 * stage and progress. With every default applied, an instance describes an unenrolled device.
 */
package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each as optional, and input
 * missing a field still decodes and takes that default.
 */
@Serializable
data class EndpointSession(
    val enrolled: Boolean = false,
    val deviceId: String? = null,
    val trustState: String = "pending",
    val mode: String = "guard",
    val gatewayUrl: String = "http://192.168.1.31:8787",
    val lastSyncAt: String? = null,
    val riskScore: Int = 0,
    val localPolicyVersion: String? = null,
    val quarantineActive: Boolean = false,
    val actionsBlocked: Boolean = false,
    val enforcementReason: String? = null,
    val lastCommandType: String? = null,
    val lastCommandStatus: String? = null,
    val lastCommandResult: String? = null,
    val lastCommandAt: String? = null,
    val commandStage: String? = null,
    val commandProgressPercent: Int = 0,
    val operationState: String? = null,
    val upgradeState: String? = null,
    val pendingCommandCount: Int = 0
)
