package us.evnovik.lisa.endpoint.app.brain

import org.json.JSONObject

/** Workspace file tree listing. */
data class WorkspaceTreeResult(
    val root: String,
    val path: String,
    val entries: List<WorkspaceTreeEntry>,
    val truncated: Boolean,
    val raw: JSONObject
)
