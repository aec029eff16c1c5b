/*
 * Creates a live session for a peer and mode by posting to /live/sessions, then parses the session
 * found in the response.
 */
package us.evnovik.lisa.endpoint.app.brain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun brainLiveCreateSession(
    baseUrl: String,
    token: String,
    peer: String,
    mode: String,
): LiveSession = withContext(Dispatchers.IO) {
    val url = "${baseUrl.trimEnd(*charArrayOf())}/live/sessions"
    // peer and mode go into the body unchanged, and no other fields are sent.
    val body = JSONObject().put("peer", peer).put("mode", mode)
    val json = BrainClient.postJson(url, token, body, 15000)
    // The session may come wrapped in a "session" object
    val session = json.optJSONObject("session") ?: json
    BrainClient.parseLiveSession(session)
}
