/*
 * Holds the title, detail text and severity label of a threat banner.
 */
package us.evnovik.lisa.endpoint.app

internal data class AgencyThreatBanner(
  val title: String,
  val detail: String,
  val severity: String,
)
