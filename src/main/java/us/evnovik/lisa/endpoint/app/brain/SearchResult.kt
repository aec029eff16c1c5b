package us.evnovik.lisa.endpoint.app.brain

import org.json.JSONObject

/** Full decoded search response. */
data class SearchResult(
    val query: String,
    val scope: String,
    val note: String?,
    val results: List<SearchHit>,
    val raw: JSONObject,
)
