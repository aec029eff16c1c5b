package us.evnovik.lisa.endpoint.app.biosig

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Calls to the biosig daemon. Every call runs on Dispatchers.IO and never throws: an unreachable
 * daemon or an unreadable reply gives null (or the "nothing known" value). Error replies (non-2xx)
 * are read too, so the screens can route on their "error" code and "redirect"; an error reply
 * without an error code counts as no usable reply.
 */
object BiosigClient {
    private const val TAG = "BiosigClient"

    suspend fun enrollmentChallenge(daemonUrl: String): ChallengeResponse? =
        withContext(Dispatchers.IO) { call("GET", "${daemonUrl.trimEnd('/')}/enroll/challenge", null)?.let(::parseChallenge) }

    suspend fun challenge(daemonUrl: String): ChallengeResponse? =
        withContext(Dispatchers.IO) { call("GET", "${daemonUrl.trimEnd('/')}/verify/challenge", null)?.let(::parseChallenge) }

    suspend fun enroll(
        daemonUrl: String,
        phraseId: String,
        face: FaceCaptureResult,
        voice: VoiceCaptureResult,
        deviceKey: String,
        ownerId: String,
    ): EnrollResponse? = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("phrase_id", phraseId)
            .put("owner_id", ownerId)
            .put("device_key", deviceKey)
            .put("face", faceJson(face))
            .put("voice", voiceJson(voice))
        call("POST", "${daemonUrl.trimEnd('/')}/enroll", body)?.let {
            EnrollResponse(
                ok = it.optBoolean("ok", false),
                enrolled = it.optBoolean("enrolled", false),
                sessionId = it.optStringOrNull("session_id"),
                error = it.optStringOrNull("error"),
                reason = it.optStringOrNull("reason"),
            )
        }
    }

    suspend fun verify(
        daemonUrl: String,
        phraseId: String,
        face: FaceCaptureResult,
        voice: VoiceCaptureResult,
        ownerHint: String,
    ): VerifyResponse? = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("phrase_id", phraseId)
            .put("owner_hint", ownerHint)
            .put("face", faceJson(face))
            .put("voice", voiceJson(voice))
        call("POST", "${daemonUrl.trimEnd('/')}/verify", body)?.let {
            VerifyResponse(
                ok = it.optBoolean("ok", false),
                sessionId = it.optStringOrNull("session_id"),
                ownerId = it.optStringOrNull("owner_id"),
                error = it.optStringOrNull("error"),
            )
        }
    }

    /** With no usable reply the drive counts as absent. */
    suspend fun driveStatus(daemonUrl: String): DriveStatusResponse = withContext(Dispatchers.IO) {
        // An unreachable daemon or unusable reply gives present = false, with every other field at
        // its default (false, 0, no fleet ack).
        val json = call("GET", "${daemonUrl.trimEnd('/')}/drive/status", null) ?: return@withContext DriveStatusResponse(present = false)
        // With no "fleet_ack" object fleetAck stays null. Inside it, a missing "pending" array
        // becomes an empty list and a missing "status" becomes "idle".
        val ack = json.optJSONObject("fleet_ack")
        DriveStatusResponse(
            present = json.optBoolean("present", false),
            readyForSession = json.optBoolean("ready_for_session", false),
            enrolled = json.optBoolean("enrolled", false),
            localMatch = json.optBoolean("local_match", false),
            step = json.optInt("step", 0),
            mockF = json.optBoolean("mock_f", false),
            labNoAxisFileC = json.optBoolean("lab_no_axis_file_c", false),
            templateFrozen = json.optBoolean("template_frozen", false),
            step2Ready = json.optBoolean("step2_ready", false),
            fleetAck = ack?.let {
                FleetAckProgress(
                    required = it.optInt("required", 0),
                    received = it.optInt("received", 0),
                    pending = it.optJSONArray("pending").toStringList(),
                    passed = it.optBoolean("passed", false),
                    status = it.optString("status", "idle"),
                )
            },
        )
    }

    /** Dead only when the daemon says so; an unreachable daemon leaves the session running. */
    suspend fun heartbeat(daemonUrl: String, sessionId: String): HeartbeatResponse = withContext(Dispatchers.IO) {
        // An unreachable daemon keeps the session alive. A reply without "alive", such as an error
        // reply, counts as dead because optBoolean defaults to false.
        val json = call("POST", "${daemonUrl.trimEnd('/')}/session/heartbeat", JSONObject().put("session_id", sessionId))
            ?: return@withContext HeartbeatResponse(sessionDead = false)
        HeartbeatResponse(
            sessionDead = !json.optBoolean("alive", false),
            error = json.optStringOrNull("error"),
        )
    }

    suspend fun miabStatus(daemonUrl: String): MiabStatusResponse? = withContext(Dispatchers.IO) {
        call("GET", "${daemonUrl.trimEnd('/')}/miab/status", null)?.let {
            MiabStatusResponse(
                hasMessage = it.optBoolean("has_message", false),
                count = it.optInt("count", 0),
                from = it.optStringOrNull("from"),
                preview = it.optStringOrNull("preview"),
            )
        }
    }

    /**
     * Missing fields come back as "" or 0 rather than null. Only redirect and error are null when
     * absent or blank, so callers test those two for routing.
     */
    internal fun parseChallenge(json: JSONObject) = ChallengeResponse(
        phraseId = json.optString("phrase_id", ""),
        phrase = json.optString("phrase", ""),
        expiresAt = json.optLong("expires_at", 0L),
        livenessDirection = json.optString("liveness_direction", ""),
        mode = json.optString("mode", ""),
        enrolled = json.optBoolean("enrolled", false),
        redirect = json.optStringOrNull("redirect"),
        error = json.optStringOrNull("error"),
    )

    private fun faceJson(face: FaceCaptureResult) = JSONObject()
        .put("embedding", face.embedding.toJsonArray())
        .put(
            "landmarks",
            JSONObject()
                .put("ipd_ratio", face.landmarks.ipdRatio.toDouble())
                .put("nose_chin_ratio", face.landmarks.noseChinRatio.toDouble())
                .put("jaw_forehead_ratio", face.landmarks.jawForeheadRatio.toDouble()),
        )
        .put("liveness_blink", face.livenessBlinkDetected)
        .put("liveness_movement", face.livenessMovementDetected)
        .put("movement_direction", face.livenessMovementDirection)
        .put("captured_at", face.captureTimestamp)

    private fun voiceJson(voice: VoiceCaptureResult) = JSONObject()
        .put("mfcc", voice.mfcc.toJsonArray())
        .put("pitch", voice.pitch.toDouble())
        .put(
            "formants",
            JSONObject()
                .put("f1", voice.formants.f1.toDouble())
                .put("f2", voice.formants.f2.toDouble())
                .put("f3", voice.formants.f3.toDouble()),
        )
        .put("phrase", voice.phrase)
        .put("onset_ms", voice.onsetMs)
        .put("duration_ms", voice.durationMs)
        .put("captured_at", voice.captureTimestamp)

    /**
     * The reply's JSON object, or null when the daemon cannot be reached, the body is not a JSON
     * object, or an error reply carries no error code.
     */
    private fun call(method: String, url: String, body: JSONObject?): JSONObject? = try {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // A stalled daemon fails after 10 s trying to connect, or after 20 s without data
            // while reading. Either way the call returns null through the catch.
            connectTimeout = 10_000
            readTimeout = 20_000
            setRequestProperty("Accept", "application/json")
            // doOutput and the content type are set only when there is a body, before the output
            // stream opens. Headers cannot be changed after that.
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        // The body must be written before responseCode is read, because reading the code sends the
        // request.
        if (body != null) conn.outputStream.use { it.write(body.toString().toByteArray(StandardCharsets.UTF_8)) }
        val code = conn.responseCode
        // errorStream can be null when an error reply has no body. That gives "", which JSONObject
        // rejects, so the result is null.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val raw = stream?.use { it.bufferedReader(StandardCharsets.UTF_8).readText() }.orEmpty()
        val json = JSONObject(raw)
        // A 2xx reply is returned as it is. A non-2xx reply counts only if it names an "error"
        // code.
        if (code in 200..299 || json.optStringOrNull("error") != null) json else null
    } catch (e: Exception) {
        Log.w(TAG, "$method $url failed: ${e.message}")
        null
    }

    /**
     * A missing key, a JSON null or a blank string all give null. Other values come back in string
     * form, for example 42 becomes "42".
     */
    private fun JSONObject.optStringOrNull(name: String): String? =
        if (isNull(name)) null else optString(name).takeIf { it.isNotBlank() }

    private fun JSONArray?.toStringList(): List<String> =
        if (this == null) emptyList() else List(length()) { optString(it) }

    /**
     * Floats are widened to double before they go into JSON, so 0.1f is sent as
     * 0.10000000149011612.
     */
    private fun List<Float>.toJsonArray() = JSONArray().also { arr -> forEach { arr.put(it.toDouble()) } }
}
