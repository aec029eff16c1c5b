/*
 * Sends Live prefs as a PUT on the IO dispatcher and parses the prefs the server returns.
 */
package us.evnovik.lisa.endpoint.app.brain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Upsert per-user Live knobs; null values are left out of the request.
 */
suspend fun liveSetPrefs(
    revoke: Boolean,
    videoOptIn: Boolean?,
    autoAccept: Boolean?,
    caretakerLatch: Boolean?,
    baseUrl: String,
    token: String,
): LivePrefs = withContext(Dispatchers.IO) {
    // revoke is sent on every call, even when false, unlike the three optional flags below.
    val body = JSONObject().put("revoke", revoke)
    // With only autoAccept = true and revoke = false, the body is
    // {"revoke":false,"auto_accept":true}.
    videoOptIn?.let { body.put("video_opt_in", it) }
    autoAccept?.let { body.put("auto_accept", it) }
    caretakerLatch?.let { body.put("caretaker_latch", it) }
    val url = "${baseUrl.trimEnd(*charArrayOf())}/live/prefs"
    val resp = BrainClient.putJson(url, token, body, 15_000)
    BrainClient.parseLivePrefs(resp)
}
