/*
 * Kotlinx-serializable record of access and refresh tokens, device certificate, initial policy,
 * trust state and device id, all required.
 */
package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

@Serializable
data class EnrollmentVerifyResponse(
    val accessToken: String,
    val refreshToken: String,
    val deviceCertificate: String,
    val initialPolicy: InitialPolicy,
    val trustState: String,
    val deviceId: String
)
