package us.evnovik.lisa.endpoint.app.brain

import org.json.JSONObject

/** Full decoded workspace search response. */
data class WorkspaceSearchResult(
    val root: String,
    val path: String,
    val matches: List<WorkspaceSearchHit>,
    val files: List<WorkspaceSearchFile>,
    val raw: JSONObject,
)
