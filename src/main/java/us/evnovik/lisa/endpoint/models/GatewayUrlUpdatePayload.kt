/*
 * Kotlinx-serializable payload carrying a single new gateway URL as plain text.
 */
package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

@Serializable
data class GatewayUrlUpdatePayload(
    val gatewayUrl: String,
)
