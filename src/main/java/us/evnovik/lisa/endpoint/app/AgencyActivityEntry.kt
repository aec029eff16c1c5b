/*
 * Holds one entry for the dashboard's activity feed, whose severity defaults to "safe" when
 * omitted.
 */
package us.evnovik.lisa.endpoint.app

data class AgencyActivityEntry(
    val title: String,
    val detail: String,
    val severity: String = "safe",
)
