/*
 * Fetches the signed-in account's profile with the bearer token and maps the JSON onto BrainMe. No
 * field is required, and each absent one takes a default.
 */
package us.evnovik.lisa.endpoint.app.brain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun me(baseUrl: String, token: String): BrainMe = withContext(Dispatchers.IO) {
    val json = BrainClient.getJson("$baseUrl/me", token, timeoutMs = 15_000)
    BrainMe(
        username = json.optString("username", ""),
        displayName = json.optString("display_name", json.optString("username", "")),
        allowsCoding = json.optBoolean("allows_coding", false),
        allowsVoice = json.optBoolean("allows_voice", false),
        isCurator = json.optBoolean("is_curator", false),
        persona = json.optString("persona", ""),
        defaultProfile = json.optString("default_profile", "ravyn"),
        privateCollectionId = json.optString("private_collection_id", ""),
        raw = json,
    )
}
