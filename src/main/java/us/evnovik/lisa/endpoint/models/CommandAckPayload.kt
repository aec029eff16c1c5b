/*
 * Serializable body pairing a device id with the command ids it acknowledges.
 */
package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

@Serializable
data class CommandAckPayload(
  val deviceId: String,
  val commandIds: List<String>
)
