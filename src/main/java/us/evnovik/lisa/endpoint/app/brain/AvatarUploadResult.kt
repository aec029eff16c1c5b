package us.evnovik.lisa.endpoint.app.brain

import org.json.JSONObject

/**
 * Result of an avatar upload. uploadAvatar fills status, custom, the stored files and raw;
 * BrainClient.uploadAvatar the forged model fields; the others keep their defaults.
 */
data class AvatarUploadResult(
    val status: String = "",
    val custom: Boolean = false,
    val files: List<String> = emptyList(),
    val dukeId: String = "",
    val sourceHash: String = "",
    val vrmBase64Zstd: String = "",
    val forgeProfile: String = "",
    val forgeVersion: String = "",
    val raw: JSONObject = JSONObject(),
)
