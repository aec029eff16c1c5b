package us.evnovik.lisa.endpoint.app.brain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Read per-user Live knobs (video opt-in, auto-accept, caretaker latch).
 */
suspend fun liveGetPrefs(baseUrl: String, token: String): LivePrefs = withContext(Dispatchers.IO) {
    val url = "${baseUrl.trimEnd(*charArrayOf())}/live/prefs"
    val json = BrainClient.getJson(url, token, 15_000)
    BrainClient.parseLivePrefs(json)
}
