/*
 * Holds a status, optional provider and model names, and the raw JSON.
 */
package us.evnovik.lisa.endpoint.app.brain

import org.json.JSONObject

data class BrainHealth(
    val status: String,
    val provider: String?,
    val model: String?,
    val coderModel: String?,
    val raw: JSONObject,
)
