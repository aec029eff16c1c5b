/*
 * Posts a query to /workspace/search and turns the JSON reply into a WorkspaceSearchResult. The
 * matches array becomes scored hits and the files array becomes path-and-content pairs. Items that
 * are not JSON objects are skipped, a missing array leaves its list empty, and the raw reply is
 * kept.
 */
package us.evnovik.lisa.endpoint.app.brain

import org.json.JSONObject

internal fun searchWorkspace(
    query: String,
    path: String,
    maxFiles: Int,
    baseUrl: String,
    token: String,
): WorkspaceSearchResult {
    // max_files is clamped to 1..30, so 0 is sent as 1 and 50 as 30.
    val body = JSONObject()
        .put("query", query)
        .put("path", path)
        .put("max_files", maxFiles.coerceIn(1, 30))
    val json = BrainClient.postJson("$baseUrl/workspace/search", token, body, 60_000)
    val matches = mutableListOf<WorkspaceSearchHit>()
    json.optJSONArray("matches")?.let { arr ->
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            matches.add(
                WorkspaceSearchHit(
                    path = item.optString("path", ""),
                    name = item.optString("name", ""),
                    score = item.optInt("score", 0),
                    size = if (item.has("size")) item.optLong("size") else null,
                ),
            )
        }
    }
    val files = mutableListOf<WorkspaceSearchFile>()
    json.optJSONArray("files")?.let { arr ->
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            files.add(
                WorkspaceSearchFile(
                    path = item.optString("path", ""),
                    content = item.optString("content", ""),
                ),
            )
        }
    }
    // path falls back to the requested path when the reply omits it.
    return WorkspaceSearchResult(
        root = json.optString("root", ""),
        path = json.optString("path", path),
        matches = matches,
        files = files,
        raw = json,
    )
}
