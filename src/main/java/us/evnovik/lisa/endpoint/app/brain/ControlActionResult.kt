package us.evnovik.lisa.endpoint.app.brain

import org.json.JSONObject

/** Result of one control action invocation: its status, the action name,
 *  an optional detail message and the raw response. */
data class ControlActionResult(
    val status: String,
    val action: String,
    val detail: String?,
    val raw: JSONObject,
)
