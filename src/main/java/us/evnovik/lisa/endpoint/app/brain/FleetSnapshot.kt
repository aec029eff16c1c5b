package us.evnovik.lisa.endpoint.app.brain

import org.json.JSONObject

/** Top-level snapshot of one fleet fetch. `cards` is what the dashboard
 *  iterates to render; `actionsAllowlist` names the permitted actions. */
data class FleetSnapshot(
    val user: String?,
    val brainStatus: String?,
    val actionsAllowlist: List<String>,
    val cards: List<FleetCard>,
    val raw: JSONObject,
)
