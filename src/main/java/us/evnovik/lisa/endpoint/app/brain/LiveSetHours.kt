/*
 * Sends the user's Live hours window as a PUT on the IO dispatcher and returns the hours parsed
 * from the server's reply.
 */
package us.evnovik.lisa.endpoint.app.brain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Upsert Live hours for the signed-in user.
 */
suspend fun liveSetHours(
    startMinute: Int,
    endMinute: Int,
    tz: String,
    enabled: Boolean,
    baseUrl: String,
    token: String,
): LiveHours = withContext(Dispatchers.IO) {
    // All four fields are sent on every call, unlike liveSetPrefs, which omits null values.
    val body = JSONObject()
        .put("start_minute", startMinute)
        .put("end_minute", endMinute)
        .put("tz", tz)
        .put("enabled", enabled)
    val url = "${baseUrl.trimEnd(*charArrayOf())}/live/hours"
    val resp = BrainClient.putJson(url, token, body, 15_000)
    BrainClient.parseLiveHours(resp)
}
