/*
 * Wraps a list of OwnerDirectiveRecordDto entries in one serializable object.
 */
package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

@Serializable
data class OwnerDirectiveQueueResponse(
    val directives: List<OwnerDirectiveRecordDto>,
)
