/*
 * Kotlinx-serializable heartbeat payload pairing a device id with an integer risk score.
 */
package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatPayload(
    val deviceId: String,
    val riskScore: Int,
)
