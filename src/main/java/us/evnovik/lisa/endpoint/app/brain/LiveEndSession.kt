/*
 * Posts an empty JSON body to end a live session on the IO dispatcher and parses the returned
 * session.
 */
package us.evnovik.lisa.endpoint.app.brain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * End a live session (user).
 */
suspend fun liveEndSession(
    baseUrl: String,
    sessionId: String,
    token: String,
): LiveSession = withContext(Dispatchers.IO) {
    val url = "${baseUrl.trimEnd(*charArrayOf())}/live/sessions/$sessionId/end"
    val resp = BrainClient.postJson(url, token, JSONObject(), 15_000)
    // Takes the session from a "session" wrapper, or the whole reply if there is none.
    val obj = resp.optJSONObject("session") ?: resp
    BrainClient.parseLiveSession(obj)
}
