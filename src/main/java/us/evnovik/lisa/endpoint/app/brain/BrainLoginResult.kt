/*
 * Bundles a login token, username, display name, three permission flags, persona, default profile,
 * private collection id and the raw JSON.
 */
package us.evnovik.lisa.endpoint.app.brain

import org.json.JSONObject

data class BrainLoginResult(
    val token: String,
    val username: String,
    val displayName: String,
    val allowsCoding: Boolean,
    val allowsVoice: Boolean,
    val isCurator: Boolean,
    val persona: String,
    val defaultProfile: String,
    val privateCollectionId: String,
    val raw: JSONObject,
)
