/*
 * Fetches the fleet snapshot from /control/fleet with the token and builds a FleetSnapshot,
 * handing list and card parsing to BrainClient helpers.
 */
package us.evnovik.lisa.endpoint.app.brain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun brainFleet(baseUrl: String, token: String): FleetSnapshot = withContext(Dispatchers.IO) {
    val json = BrainClient.getJson("$baseUrl/control/fleet", token, 45000)
    // brainStatus is null when there is no brain object but empty when that object lacks status; a
    // missing or blank user becomes null.
    FleetSnapshot(
        user = json.optString("user", null)?.takeIf { it.isNotBlank() },
        brainStatus = json.optJSONObject("brain")?.optString("status"),
        actionsAllowlist = BrainClient.toStringList(json.optJSONArray("actions_allowlist")),
        cards = BrainClient.buildFleetCards(json),
        raw = json,
    )
}
