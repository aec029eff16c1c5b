/*
 * Uploads one image as base64 inside an images array and reads back the avatar file names the
 * server reports.
 */
package us.evnovik.lisa.endpoint.app.brain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun uploadAvatar(
    bytes: ByteArray,
    filename: String,
    replace: Boolean,
    baseUrl: String,
    token: String,
): AvatarUploadResult = withContext(Dispatchers.IO) {
    // NO_WRAP keeps the base64 text on one line without inserted newlines, so it sits in the JSON
    // string as a single value.
    val b64 = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)
    val images = JSONArray().put(
        JSONObject().put("filename", filename).put("data", b64),
    )
    val body = JSONObject().put("images", images).put("replace", replace)
    val json = BrainClient.postJson("$baseUrl/avatar", token, body, timeoutMs = 60_000)
    val out = ArrayList<String>()
    val arr = json.optJSONArray("avatars")
    if (arr != null) {
        for (i in 0 until arr.length()) {
            // Non-object entries are skipped here, and blank file names are dropped on the next
            // line.
            val f = arr.optJSONObject(i)?.optString("file") ?: continue
            if (f.isNotBlank()) out.add(f)
        }
    }
    AvatarUploadResult(
        status = json.optString("status", "ok"),
        custom = json.optBoolean("custom", out.isNotEmpty()),
        files = out,
        raw = json,
    )
}
