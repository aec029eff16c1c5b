/*
 * Bundles one incident's title, severity, summary and recommendation as immutable strings;
 * severity is free text, not an enum.
 */
package us.evnovik.lisa.endpoint.app

data class IncidentInsight(
    val title: String,
    val severity: String,
    val summary: String,
    val recommendation: String,
)
