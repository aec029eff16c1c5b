/*
 * Serializable request carrying an owner id and shared secret; an omitted deviceLabel decodes as
 * null.
 */
package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

@Serializable
data class OwnerSessionStartPayload(
    val ownerId: String,
    val sharedSecret: String,
    val deviceLabel: String? = null
)
