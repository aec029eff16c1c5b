package us.evnovik.lisa.endpoint.app.brain

import org.json.JSONObject

internal suspend fun brainLiveAcceptSession(
    baseUrl: String,
    sessionId: String,
    token: String,
): LiveSession {
    val url = "${baseUrl.trimEnd(*charArrayOf())}/live/sessions/$sessionId/accept"
    val json = BrainClient.postJson(url, token, JSONObject(), 15000)
    // The session may come wrapped in a "session" object
    val session = json.optJSONObject("session") ?: json
    return BrainClient.parseLiveSession(session)
}
