/*
 * Fetches /workspace/root with the token and returns its root string, empty when absent, beside
 * the raw JSON.
 */
package us.evnovik.lisa.endpoint.app.brain

internal fun fetchWorkspaceRoot(
    baseUrl: String,
    token: String,
): WorkspaceRootResult {
    val json = BrainClient.getJson("$baseUrl/workspace/root", token, 15_000)
    return WorkspaceRootResult(
        root = json.optString("root", ""),
        raw = json,
    )
}
