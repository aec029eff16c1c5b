/*
 * Posts a named control action to /control/action and wraps the response in a ControlActionResult
 * that also keeps the raw JSON.
 */
package us.evnovik.lisa.endpoint.app.brain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun brainControlAction(
    action: String,
    baseUrl: String,
    token: String,
): ControlActionResult = withContext(Dispatchers.IO) {
    val body = JSONObject().put("action", action)
    val json = BrainClient.postJson("$baseUrl/control/action", token, body, 60000)
    // If the response omits action, the requested name is echoed back; a missing or blank detail
    // becomes null and a missing status becomes empty.
    ControlActionResult(
        status = json.optString("status", ""),
        action = json.optString("action", action),
        detail = json.optString("detail", null)?.takeIf { it.isNotBlank() },
        raw = json,
    )
}
