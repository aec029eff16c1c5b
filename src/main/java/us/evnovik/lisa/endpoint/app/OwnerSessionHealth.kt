/*
 * Holds four strings; nothing checks or restricts their values, severity included.
 */
package us.evnovik.lisa.endpoint.app

data class OwnerSessionHealth(
    val severity: String,
    val label: String,
    val headline: String,
    val detail: String,
)
