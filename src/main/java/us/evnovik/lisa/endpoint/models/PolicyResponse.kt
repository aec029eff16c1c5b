/*
 * Serializable reply carrying a cached policy bundle plus signature, version and issue-time
 * strings.
 */
package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

@Serializable
data class PolicyResponse(
    val policyBundle: CachedPolicyBundle,
    val signature: String,
    val version: String,
    val issuedAt: String,
)
