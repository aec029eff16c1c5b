/*
 * Reads one workspace file by passing its path as a URL-encoded query parameter and wraps the
 * reply.
 */
package us.evnovik.lisa.endpoint.app.brain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun workspaceFileGet(path: String, baseUrl: String, token: String): WorkspaceFileResult = withContext(Dispatchers.IO) {
    // Form encoding turns "/" into %2F and a space into "+", e.g. "src/a b.txt" becomes
    // "src%2Fa+b.txt".
    val enc = java.net.URLEncoder.encode(path, java.nio.charset.StandardCharsets.UTF_8.name())
    val json = BrainClient.getJson("$baseUrl/workspace/file?path=$enc", token, timeoutMs = 45_000)
    WorkspaceFileResult(
        path = json.optString("path", path),
        content = json.optString("content", ""),
        size = json.optLong("size", 0L),
        encoding = json.optString("encoding", "utf-8"),
        raw = json,
    )
}
