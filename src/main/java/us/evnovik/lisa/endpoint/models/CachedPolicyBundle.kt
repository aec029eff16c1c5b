/*
 * Serializable policy bundle record holding its target, mode and controls.
 */
package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

@Serializable
data class CachedPolicyBundle(
    val policyId: String,
    val version: String,
    val issuedAt: String,
    val expiresAt: String,
    val target: PolicyTarget,
    val mode: String,
    val controls: PolicyControls
)
