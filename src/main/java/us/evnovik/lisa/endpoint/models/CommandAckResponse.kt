/*
 * Serializable reply giving an acceptance flag, a request id and the count acknowledged.
 */
package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

@Serializable
data class CommandAckResponse(
  val accepted: Boolean,
  val requestId: String,
  val acknowledgedCount: Int
)
