/*
 * Fetches presence on the IO dispatcher and maps each peer object to a LivePeer; a blank display
 * name falls back to the username, and any missing flag falls back to false.
 */
package us.evnovik.lisa.endpoint.app.brain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Fetch Live presence (peers + hours) for the signed-in user.
 */
suspend fun livePresence(baseUrl: String, token: String): LivePresence = withContext(Dispatchers.IO) {
    val url = "${baseUrl.trimEnd(*charArrayOf())}/live/presence"
    val json = BrainClient.getJson(url, token, 15_000)
    // A missing peers array gives an empty list rather than an error.
    val peersArr = json.optJSONArray("peers") ?: JSONArray()
    val peers = buildList {
        for (i in 0 until peersArr.length()) {
            // Entries that are not JSON objects are skipped.
            val p = peersArr.optJSONObject(i) ?: continue
            add(
                LivePeer(
                    username = p.optString("username"),
                    displayName = p.optString("display_name").ifBlank { p.optString("username") },
                    online = p.optBoolean("online", false),
                    videoOptIn = p.optBoolean("video_opt_in", false),
                    autoAccept = p.optBoolean("auto_accept", false),
                    caretakerLatch = p.optBoolean("caretaker_latch", false),
                    tosAccepted = p.optBoolean("tos_accepted", false),
                ),
            )
        }
    }
    // in_hours defaults to true when absent, and hours stays null unless the reply carries an
    // hours object.
    LivePresence(
        peers = peers,
        inHours = json.optBoolean("in_hours", true),
        hours = json.optJSONObject("hours")?.let { BrainClient.parseLiveHours(it) },
    )
}
