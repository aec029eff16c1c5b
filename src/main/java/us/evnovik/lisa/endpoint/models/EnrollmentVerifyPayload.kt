/*
 * Serializable payload pairing an enrollment request id with a device id.
 */
package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

@Serializable
data class EnrollmentVerifyPayload(
    val enrollmentRequestId: String,
    val deviceId: String
)
