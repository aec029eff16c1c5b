package us.evnovik.lisa.endpoint.app.brain

/** One card on the dashboard. `lines` are label→value pairs rendered
 *  under the title; `ok` is the card's health flag, if known. */
data class FleetCard(
    val title: String,
    val lines: List<Pair<String, String>>,
    val ok: Boolean?,
)
