/*
 * Holds a workspace file's path, content, size, encoding and raw JSON.
 */
package us.evnovik.lisa.endpoint.app.brain

import org.json.JSONObject

data class WorkspaceFileResult(
    val path: String,
    val content: String,
    val size: Long,
    val encoding: String,
    val raw: JSONObject,
)
