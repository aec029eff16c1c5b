/*
 * Sends the username and password to the login endpoint without a token, on the IO dispatcher, and
 * turns the JSON reply into a BrainLoginResult. Only the token is required; every other field
 * falls back to a default, so a sparse reply still yields a usable result.
 */
package us.evnovik.lisa.endpoint.app.brain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun login(username: String, password: String, baseUrl: String): BrainLoginResult = withContext(Dispatchers.IO) {
    val body = JSONObject().put("username", username).put("password", password)
    val json = BrainClient.postJsonNoAuth("$baseUrl/auth/login", body, timeoutMs = 20_000)
    // A missing or blank token throws BrainException, so a returned result never carries an empty
    // token.
    val token = json.optString("token", "").ifBlank {
        throw BrainException("Login response missing token")
    }
    val user = json.optString("user", username)
    // The display name falls back to the resolved user, which itself falls back to the username
    // that was submitted.
    val displayName = json.optString("display_name", user)
    BrainLoginResult(
        token = token,
        username = user,
        displayName = displayName,
        allowsCoding = json.optBoolean("allows_coding", false),
        allowsVoice = json.optBoolean("allows_voice", false),
        isCurator = json.optBoolean("is_curator", false),
        persona = json.optString("persona", ""),
        defaultProfile = json.optString("default_profile", "ravyn"),
        privateCollectionId = json.optString("private_collection_id", ""),
        raw = json,
    )
}
