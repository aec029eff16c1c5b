/*
 * Serializable initial policy record whose identifier, version and mode are all plain strings.
 */
package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

@Serializable
data class InitialPolicy(
    val policyId: String,
    val version: String,
    val mode: String
)
