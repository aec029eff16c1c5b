/*
 * Holds a title and an ordered list of string pairs; it is data only.
 */
package us.evnovik.lisa.endpoint.app

data class DashboardCardModel(
    val title: String,
    val items: List<Pair<String, String>>,
)
