/*
 * Holds a workspace write's path, size and status, alongside the raw JSONObject.
 */
package us.evnovik.lisa.endpoint.app.brain

import org.json.JSONObject

data class WorkspaceWriteResult(
    val path: String,
    val size: Long,
    val status: String,
    val raw: JSONObject
)
