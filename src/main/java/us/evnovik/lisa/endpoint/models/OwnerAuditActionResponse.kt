/*
 * Wraps a list of OwnerAuditActionDto entries in one serializable object.
 */
package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

@Serializable
data class OwnerAuditActionResponse(
    val actions: List<OwnerAuditActionDto>,
)
