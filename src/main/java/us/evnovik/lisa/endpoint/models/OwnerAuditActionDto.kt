/*
 * Serializable record of one audited action; every field, the creation time included, is a plain
 * string.
 */
package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

@Serializable
data class OwnerAuditActionDto(
    val auditId: String,
    val actor: String,
    val actionType: String,
    val target: String,
    val requestSummary: String,
    val result: String,
    val createdAt: String,
)
