package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

/**
 * Wraps one device; decoding fails if the device field is absent.
 */
@Serializable
data class AdminDeviceDetailResponse(
    val device: AdminDeviceDetail,
)
