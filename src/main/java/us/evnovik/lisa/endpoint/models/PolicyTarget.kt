/*
 * Serializable pairing of a platform string with a group ID string.
 */
package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

@Serializable
data class PolicyTarget(
    val platform: String,
    val groupId: String,
)
