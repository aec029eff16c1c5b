/*
 * Serializable enrollment reply giving device, request id, challenge and nonce; ownerId may be
 * left out and decodes as null.
 */
package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

@Serializable
data class EnrollmentRequestResponse(
    val deviceId: String,
    val ownerId: String? = null,
    val enrollmentRequestId: String,
    val challengeNonce: String,
    val challenge: String
)
