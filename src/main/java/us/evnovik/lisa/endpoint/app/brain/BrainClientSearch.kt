/*
 * Posts a query with its scope and result limit, then converts the reply's results array into
 * SearchHit objects wrapped in a SearchResult.
 */
package us.evnovik.lisa.endpoint.app.brain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun search(
    query: String,
    scope: String,
    maxResults: Int,
    baseUrl: String,
    token: String,
): SearchResult = withContext(Dispatchers.IO) {
    val body = JSONObject()
        .put("query", query)
        .put("scope", scope)
        .put("max_results", maxResults)
    val json = BrainClient.postJson("$baseUrl/search", token, body, timeoutMs = 60_000)
    val results = ArrayList<SearchHit>()
    val arr = json.optJSONArray("results")
    if (arr != null) {
        for (i in 0 until arr.length()) {
            // Entries that are not JSON objects are skipped rather than failing the whole search.
            val o = arr.optJSONObject(i) ?: continue
            results.add(
                SearchHit(
                    title = o.optString("title", o.optString("url", "result")),
                    url = o.optString("url", ""),
                    snippet = o.optString("snippet", o.optString("content", "")),
                    source = o.optString("source", o.optString("engine", "")),
                ),
            )
        }
    }
    SearchResult(
        query = json.optString("query", query),
        scope = json.optString("scope", scope),
        // A missing or blank note is reported as null
        note = json.optString("note", null).takeIf { !it.isNullOrBlank() },
        results = results,
        raw = json,
    )
}
