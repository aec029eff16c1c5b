/*
 * Holds one chat message as an identifier, a role and its text.
 */
package us.evnovik.lisa.endpoint.app

internal data class ChatLine(
  val id: String,
  val role: String,
  val text: String,
)
