/*
 * Lists the active live sessions from /live/sessions/active, parsing each entry with
 * BrainClient.parseLiveSession.
 */
package us.evnovik.lisa.endpoint.app.brain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

internal suspend fun brainLiveActiveSessions(baseUrl: String, token: String): List<LiveSession> = withContext(Dispatchers.IO) {
    val url = "${baseUrl.trimEnd(*charArrayOf())}/live/sessions/active"
    val json = BrainClient.getJson(url, token, 15000)
    // A response without a sessions array yields an empty list rather than an error.
    val arr = json.optJSONArray("sessions") ?: JSONArray()
    buildList {
        for (i in 0 until arr.length()) {
            // Entries that are not JSON objects are skipped, so the list can be shorter than the
            // array; the order is kept.
            val s = arr.optJSONObject(i) ?: continue
            add(BrainClient.parseLiveSession(s))
        }
    }
}
