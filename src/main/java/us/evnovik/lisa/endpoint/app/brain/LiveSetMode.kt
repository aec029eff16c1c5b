/*
 * Posts the requested mode string for one session on the IO dispatcher and parses the updated
 * session from the reply.
 */
package us.evnovik.lisa.endpoint.app.brain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Set the mode on a live session.
 */
suspend fun liveSetMode(
    baseUrl: String,
    sessionId: String,
    token: String,
    mode: String,
): LiveSession = withContext(Dispatchers.IO) {
    val url = "${baseUrl.trimEnd(*charArrayOf())}/live/sessions/$sessionId/mode"
    val body = JSONObject().put("mode", mode)
    val resp = BrainClient.postJson(url, token, body, 15_000)
    // The session may sit under "session" or be the whole reply.
    val obj = resp.optJSONObject("session") ?: resp
    BrainClient.parseLiveSession(obj)
}
