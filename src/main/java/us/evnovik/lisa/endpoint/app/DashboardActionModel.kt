/*
 * Pairs a dashboard action's title and subtitle with the callback run on click.
 */
package us.evnovik.lisa.endpoint.app

internal data class DashboardActionModel(
  val title: String,
  val subtitle: String,
  val onClick: () -> Unit,
)
