/*
 * Accepts a live session by id by posting to its accept path, then parses the session found in the
 * response with BrainClient.parseLiveSession.
 */
package us.evnovik.lisa.endpoint.app.brain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun brainLiveAcceptSession(
    baseUrl: String,
    sessionId: String,
    token: String,
): LiveSession = withContext(Dispatchers.IO) {
    val url = "${baseUrl.trimEnd(*charArrayOf())}/live/sessions/$sessionId/accept"
    // The body is an empty JSON object, so the session id travels only in the URL path.
    val json = BrainClient.postJson(url, token, JSONObject(), 15000)
    // The session may come wrapped in a "session" object
    val session = json.optJSONObject("session") ?: json
    BrainClient.parseLiveSession(session)
}
