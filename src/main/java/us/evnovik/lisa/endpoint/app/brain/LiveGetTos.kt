package us.evnovik.lisa.endpoint.app.brain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetch the current LISA Live Terms of Service.
 */
suspend fun liveTos(baseUrl: String, token: String): LiveTos = withContext(Dispatchers.IO) {
    val url = "${baseUrl.trimEnd(*charArrayOf())}/live/tos"
    val json = BrainClient.getJson(url, token, 15_000)
    // Read the same way as accepting: accepted defaults to false, and a blank accepted_at becomes
    // null.
    LiveTos(
        version = json.optString("version"),
        text = json.optString("text"),
        accepted = json.optBoolean("accepted", false),
        acceptedAt = json.optString("accepted_at").ifBlank { null },
    )
}
