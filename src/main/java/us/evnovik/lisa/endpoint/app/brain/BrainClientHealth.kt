/*
 * Checks /health with null passed as the token and reports status, provider and model details as
 * BrainHealth, keeping the raw JSON.
 */
package us.evnovik.lisa.endpoint.app.brain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun brainHealth(baseUrl: String): BrainHealth = withContext(Dispatchers.IO) {
    val json = BrainClient.getJson("$baseUrl/health", null, 8000)
    // status falls back to "unknown", while provider, model and coder_model become null when they
    // are missing or blank.
    BrainHealth(
        status = json.optString("status", "unknown"),
        provider = json.optString("provider", null)?.takeIf { it.isNotBlank() },
        model = json.optString("model", null)?.takeIf { it.isNotBlank() },
        coderModel = json.optString("coder_model", null)?.takeIf { it.isNotBlank() },
        raw = json,
    )
}
