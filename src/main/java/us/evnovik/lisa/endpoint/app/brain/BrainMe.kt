package us.evnovik.lisa.endpoint.app.brain

import org.json.JSONObject

/** Account fields of the signed-in user, plus the raw response they came from. */
data class BrainMe(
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
