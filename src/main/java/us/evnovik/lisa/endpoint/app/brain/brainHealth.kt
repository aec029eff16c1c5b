package us.evnovik.lisa.endpoint.app.brain

internal suspend fun brainHealth(baseUrl: String): BrainHealth {
    val json = BrainClient.getJson("$baseUrl/health", null, 8000)
    return BrainHealth(
        status = json.optString("status", "unknown"),
        provider = json.optString("provider", null)?.takeIf { it.isNotBlank() },
        model = json.optString("model", null)?.takeIf { it.isNotBlank() },
        coderModel = json.optString("coder_model", null)?.takeIf { it.isNotBlank() },
        raw = json,
    )
}
