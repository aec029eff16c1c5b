/*
 * Posts acceptance of a ToS version to /live/tos/accept and reads the returned version, text and
 * acceptance state into LiveTos.
 */
package us.evnovik.lisa.endpoint.app.brain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun brainLiveAcceptTos(baseUrl: String, token: String, version: String): LiveTos = withContext(Dispatchers.IO) {
    val url = "${baseUrl.trimEnd(*charArrayOf())}/live/tos/accept"
    val json = BrainClient.postJson(url, token, JSONObject().put("version", version), 15000)
    // Missing version or text become empty strings, accepted defaults to false, and an absent or
    // blank accepted_at becomes null.
    LiveTos(
        version = json.optString("version"),
        text = json.optString("text"),
        accepted = json.optBoolean("accepted", false),
        acceptedAt = json.optString("accepted_at").takeIf { it.isNotBlank() },
    )
}
