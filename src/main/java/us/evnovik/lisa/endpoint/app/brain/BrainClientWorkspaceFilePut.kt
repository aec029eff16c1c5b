/*
 * Writes text content to a workspace path with an authenticated PUT and reports what the server
 * returns.
 */
package us.evnovik.lisa.endpoint.app.brain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun workspaceFilePut(path: String, content: String, baseUrl: String, token: String): WorkspaceWriteResult = withContext(Dispatchers.IO) {
    val body = org.json.JSONObject().put("path", path).put("content", content)
    val json = BrainClient.putJson("$baseUrl/workspace/file", token, body, timeoutMs = 60_000)
    // Missing fields fall back to the requested path, size 0 and status "written".
    WorkspaceWriteResult(
        path = json.optString("path", path),
        size = json.optLong("size", 0L),
        status = json.optString("status", "written"),
        raw = json,
    )
}
