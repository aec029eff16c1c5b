package us.evnovik.lisa.endpoint.app.brain

import org.json.JSONObject

/** The workspace root directory. */
data class WorkspaceRootResult(
    val root: String,
    val raw: JSONObject,
)
