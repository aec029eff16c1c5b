/*
 * Requests a directory listing from /workspace/tree and parses it into a WorkspaceTreeResult. The
 * query string is built first. Each object in the reply's entries array then becomes a
 * WorkspaceTreeEntry; non-object items are skipped, type defaults to file, and size stays null
 * when absent.
 */
package us.evnovik.lisa.endpoint.app.brain

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

internal fun fetchWorkspaceTree(
    baseUrl: String,
    token: String,
    path: String,
    depth: Int,
): WorkspaceTreeResult {
    // depth is clamped to 0..8, so 12 becomes 8. path is URL-encoded and sent only when not blank,
    // e.g. depth=2&path=src%2Fmain.
    val query = buildString {
        append("depth=").append(depth.coerceIn(0, 8))
        if (path.isNotBlank()) {
            append("&path=").append(URLEncoder.encode(path, StandardCharsets.UTF_8.name()))
        }
    }
    val json = BrainClient.getJson("$baseUrl/workspace/tree?$query", token, 30_000)
    val entries = mutableListOf<WorkspaceTreeEntry>()
    json.optJSONArray("entries")?.let { arr ->
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            entries.add(
                WorkspaceTreeEntry(
                    path = item.optString("path", ""),
                    name = item.optString("name", ""),
                    type = item.optString("type", "file"),
                    depth = item.optInt("depth", 0),
                    size = if (item.has("size")) item.optLong("size") else null,
                ),
            )
        }
    }
    return WorkspaceTreeResult(
        root = json.optString("root", ""),
        path = json.optString("path", path),
        entries = entries,
        truncated = json.optBoolean("truncated", false),
        raw = json,
    )
}
