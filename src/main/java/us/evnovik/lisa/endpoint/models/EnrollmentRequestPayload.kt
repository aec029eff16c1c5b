package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

/**
 * Request body for endpoint enrollment.
 */
@Serializable
data class EnrollmentRequestPayload(
    val ownerId: String? = null
)
