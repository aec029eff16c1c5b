/*
 * Serializable policy settings: a local API on/off flag, a sync interval in minutes and a
 * telemetry batch size.
 */
package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

@Serializable
data class PolicyControls(
    val localApiEnabled: Boolean,
    val syncIntervalMinutes: Int,
    val telemetryBatchSize: Int
)
