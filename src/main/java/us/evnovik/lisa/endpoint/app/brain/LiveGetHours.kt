package us.evnovik.lisa.endpoint.app.brain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Read currently configured Live hours for the signed-in user.
 */
suspend fun liveGetHours(baseUrl: String, token: String): LiveHours = withContext(Dispatchers.IO) {
    val url = "${baseUrl.trimEnd(*charArrayOf())}/live/hours"
    val json = BrainClient.getJson(url, token, 15_000)
    BrainClient.parseLiveHours(json)
}
