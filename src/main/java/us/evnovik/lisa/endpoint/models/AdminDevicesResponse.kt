/*
 * Serializable wrapper holding a list of admin device summaries in one devices field.
 */
package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

@Serializable
data class AdminDevicesResponse(
    val devices: List<AdminDeviceSummary>
)
