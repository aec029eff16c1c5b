/*
 * Describes a dashboard tab by identifier, display label and glyph string.
 */
package us.evnovik.lisa.endpoint.app

internal data class DashTab(
  val id: String,
  val label: String,
  val glyph: String,
)
