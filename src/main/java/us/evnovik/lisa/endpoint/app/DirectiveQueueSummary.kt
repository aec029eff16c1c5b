/*
 * Bundles four strings (severity, label, headline and detail); it is data only.
 */
package us.evnovik.lisa.endpoint.app

data class DirectiveQueueSummary(
    val severity: String,
    val label: String,
    val headline: String,
    val detail: String,
)
