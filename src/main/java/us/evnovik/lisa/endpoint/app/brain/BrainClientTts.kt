package us.evnovik.lisa.endpoint.app.brain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// The audio comes either as a base64 data URL or as a bare "audio_base64" field;
// the returned data URL is rebuilt from the payload when the server sent none.
internal suspend fun tts(text: String, baseUrl: String, token: String): BrainTtsResult = withContext(Dispatchers.IO) {
    val body = JSONObject().put("text", text)
    val json = BrainClient.postJson("$baseUrl/media/tts", token, body, timeoutMs = 120_000)
    val dataUrl = json.optString("data_url", "")
    val mime = json.optString("mime", "audio/wav")
    // A data URL without a comma is ignored and "audio_base64" is used instead.
    val b64Payload = if (dataUrl.contains(",")) dataUrl.substringAfter(",") else json.optString("audio_base64", "")
    // Blank audio fails here, before decoding, so the result always carries some bytes.
    if (b64Payload.isBlank()) throw BrainException("TTS returned empty audio")
    val bytes = android.util.Base64.decode(b64Payload, android.util.Base64.DEFAULT)
    // When no data URL came, one is built from the mime, which defaults to audio/wav.
    BrainTtsResult(mime, dataUrl.ifBlank { "data:$mime;base64,$b64Payload" }, bytes)
}
