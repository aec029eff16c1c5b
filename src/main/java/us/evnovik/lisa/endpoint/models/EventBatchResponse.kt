/*
 * Kotlinx-serializable reply to an event batch upload, carrying acceptance, batch id, counts and
 * stored total.
 */
package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

@Serializable
data class EventBatchResponse(
    val accepted: Boolean,
    val batchId: String,
    val acceptedCount: Int,
    val rejectedCount: Int,
    val totalStored: Int,
)
