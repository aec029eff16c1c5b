// Stand-in for the biosig daemon that BiosigClient talks to: enrollment and verify challenges (phrases from
// its own list), enroll (stores the owner's face embedding and voice features), verify (compares a capture
// with the stored templates), drive status, session heartbeat and MIAB status. In-memory state; the drive,
// fleet ACK and template freeze are switches set from Kotlin; every answer is computed from the request and
// that state. Error replies carry the codes the gate screens route on.
package us.evnovik.lisa.endpoint.stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.util.UUID
import kotlin.math.abs
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class BiosigDaemonStandIn : LocalServer() {
    /** An owner's stored template: the averaged face embedding and the voice's MFCCs and pitch. */
    class Template(val face: List<Double>, val mfcc: List<Double>, val pitch: Double)

    private class Challenge(val mode: String, val expiresAt: Long)

    private class Session(val ownerId: String, var ended: Boolean = false)

    // Switches the drive reports.
    @Volatile var drivePresent = true
    @Volatile var driveReady = true
    @Volatile var fleetAckRequired = 0
    @Volatile var fleetAckReceived = 0
    /** A frozen template set takes no more enrollments. */
    @Volatile var templateFrozen = false

    val templates = linkedMapOf<String, Template>()
    private val challenges = mutableMapOf<String, Challenge>()
    private val sessions = mutableMapOf<String, Session>()
    private val messages = mutableListOf<Pair<String, String>>()
    private var challengeCount = 0


    /** Ends a session: its next heartbeat is answered dead. */
    @Synchronized
    fun endSession(sessionId: String) {
        sessions[sessionId]?.ended = true
    }

    /** Leaves a MIAB message for the device. */
    @Synchronized
    fun dropMessage(from: String, text: String) {
        messages += from to text
    }

    private fun fleetAckPassed() = fleetAckReceived >= fleetAckRequired

    private fun driveReadyForSession() = drivePresent && driveReady && fleetAckPassed()

    /** The gate code when the drive or the fleet blocks challenges, enrollment and verification. */
    private fun gateError(): String? = when {
        !drivePresent || !driveReady -> "drive-required"
        !fleetAckPassed() -> "fleet-ack-required"
        else -> null
    }

    private fun fleetAckJson() = buildJsonObject {
        put("required", fleetAckRequired)
        put("received", fleetAckReceived.coerceAtMost(fleetAckRequired))
        putJsonArray("pending") {
            for (i in fleetAckReceived until fleetAckRequired) add(JsonPrimitive("node-${i + 1}"))
        }
        put("passed", fleetAckPassed())
        put("status", if (fleetAckRequired == 0) "idle" else if (fleetAckPassed()) "passed" else "waiting")
    }

    @Synchronized
    private fun issueChallenge(mode: String): JsonObject {
        val index = challengeCount++
        val (phraseId, phrase) = PHRASES[index % PHRASES.size]
        val expiresAt = System.currentTimeMillis() + 120_000
        challenges[phraseId] = Challenge(mode, expiresAt)
        return buildJsonObject {
            put("phrase_id", phraseId)
            put("phrase", phrase)
            put("expires_at", expiresAt)
            put("liveness_direction", DIRECTIONS[index % DIRECTIONS.size])
            put("mode", mode)
            put("enrolled", templates.isNotEmpty())
        }
    }

    /** Takes a challenge once; false when it was never issued for this mode or has expired. */
    @Synchronized
    private fun takeChallenge(phraseId: String, mode: String): Boolean {
        val challenge = challenges.remove(phraseId) ?: return false
        return challenge.mode == mode && challenge.expiresAt >= System.currentTimeMillis()
    }

    /** Opens a session for an owner, as a successful enroll or verify does. */
    @Synchronized
    fun openSession(ownerId: String): String {
        val id = UUID.randomUUID().toString()
        sessions[id] = Session(ownerId)
        return id
    }

    fun start(port: Int = 0): BiosigDaemonStandIn {
        serve(port) {
            routing {
                get("/enroll/challenge") {
                    val gate = gateError()
                    when {
                        gate != null -> call.reply(HttpStatusCode.Conflict, errorBody(gate))
                        // Enrollment is closed: the owners enrolled so far sign in instead.
                        templateFrozen -> call.reply(HttpStatusCode.OK, buildJsonObject {
                            put("enrolled", true)
                            put("redirect", "verify")
                            put("mode", "enroll")
                        })
                        else -> call.reply(HttpStatusCode.OK, issueChallenge("enroll"))
                    }
                }
                get("/verify/challenge") {
                    val gate = gateError()
                    when {
                        gate != null -> call.reply(HttpStatusCode.Conflict, errorBody(gate))
                        // Nothing to verify against: no challenge (and no error code) to give.
                        templates.isEmpty() -> call.reply(HttpStatusCode.NotFound, buildJsonObject {
                            put("enrolled", false)
                            put("redirect", "enroll")
                        })
                        else -> call.reply(HttpStatusCode.OK, issueChallenge("verify"))
                    }
                }
                post("/enroll") {
                    val body = Json.parseToJsonElement(call.receiveText()).jsonObject
                    val ownerId = body.string("owner_id")
                    val gate = gateError()
                    val face = body["face"]?.jsonObject?.doubles("embedding").orEmpty()
                    val voice = body["voice"]?.jsonObject
                    val pitch = voice?.get("pitch")?.jsonPrimitive?.double ?: 0.0
                    val durationMs = voice?.get("duration_ms")?.jsonPrimitive?.double ?: 0.0
                    when {
                        gate != null -> call.reply(HttpStatusCode.Conflict, errorBody(gate, "ok" to false))
                        templateFrozen -> call.reply(HttpStatusCode.Conflict, errorBody("already-enrolled", "ok" to false, "enrolled" to true))
                        !takeChallenge(body.string("phrase_id"), "enroll") ->
                            call.reply(HttpStatusCode.BadRequest, errorBody("challenge-expired", "ok" to false, "reason" to "unknown or expired phrase"))
                        ownerId.isBlank() -> call.reply(HttpStatusCode.BadRequest, errorBody("owner-required", "ok" to false))
                        face.isEmpty() || face.all { it == 0.0 } ->
                            call.reply(HttpStatusCode.UnprocessableEntity, errorBody("face-missing", "ok" to false, "reason" to "no face in the capture"))
                        pitch <= 0.0 || durationMs <= 0.0 ->
                            call.reply(HttpStatusCode.UnprocessableEntity, errorBody("voice-too-short", "ok" to false, "reason" to "no speech in the recording"))
                        else -> {
                            synchronized(this@BiosigDaemonStandIn) {
                                templates[ownerId] = Template(face, voice?.doubles("mfcc").orEmpty(), pitch)
                            }
                            call.reply(HttpStatusCode.OK, buildJsonObject {
                                put("ok", true)
                                put("enrolled", true)
                                put("session_id", openSession(ownerId))
                            })
                        }
                    }
                }
                post("/verify") {
                    val body = Json.parseToJsonElement(call.receiveText()).jsonObject
                    val gate = gateError()
                    val face = body["face"]?.jsonObject?.doubles("embedding").orEmpty()
                    val voice = body["voice"]?.jsonObject
                    val pitch = voice?.get("pitch")?.jsonPrimitive?.double ?: 0.0
                    val mfcc = voice?.doubles("mfcc").orEmpty()
                    val hint = body.string("owner_hint")
                    // The hinted owner's template if there is one, else every owner's; the best face match decides.
                    val candidates = synchronized(this@BiosigDaemonStandIn) {
                        templates.filterKeys { it == hint }.ifEmpty { templates.toMap() }
                    }
                    val best = candidates.maxByOrNull { cosine(it.value.face, face) }
                    when {
                        gate != null -> call.reply(HttpStatusCode.Conflict, errorBody(gate, "ok" to false))
                        !takeChallenge(body.string("phrase_id"), "verify") ->
                            call.reply(HttpStatusCode.BadRequest, errorBody("challenge-expired", "ok" to false))
                        best == null -> call.reply(HttpStatusCode.NotFound, errorBody("needs-enroll", "ok" to false))
                        cosine(best.value.face, face) < FACE_MATCH ->
                            call.reply(HttpStatusCode.Unauthorized, errorBody("face-mismatch", "ok" to false))
                        abs(pitch - best.value.pitch) > VOICE_PITCH_TOLERANCE * best.value.pitch ||
                            cosine(best.value.mfcc.drop(1), mfcc.drop(1)) < VOICE_MFCC_MATCH ->
                            call.reply(HttpStatusCode.Unauthorized, errorBody("voice-mismatch", "ok" to false))
                        else -> call.reply(HttpStatusCode.OK, buildJsonObject {
                            put("ok", true)
                            put("session_id", openSession(best.key))
                            put("owner_id", best.key)
                        })
                    }
                }
                get("/drive/status") {
                    val enrolled = synchronized(this@BiosigDaemonStandIn) { templates.isNotEmpty() }
                    val step = when {
                        !drivePresent -> 0
                        !driveReady -> 1
                        !fleetAckPassed() -> 2
                        else -> 3
                    }
                    call.reply(HttpStatusCode.OK, buildJsonObject {
                        put("present", drivePresent)
                        put("ready_for_session", driveReadyForSession())
                        put("enrolled", enrolled)
                        put("local_match", drivePresent && enrolled)
                        put("step", step)
                        put("mock_f", false)
                        put("lab_no_axis_file_c", false)
                        put("template_frozen", templateFrozen)
                        put("step2_ready", step >= 2)
                        put("fleet_ack", fleetAckJson())
                    })
                }
                post("/session/heartbeat") {
                    val sessionId = Json.parseToJsonElement(call.receiveText()).jsonObject.string("session_id")
                    // A session dies when it is ended or when the drive is pulled.
                    val session = synchronized(this@BiosigDaemonStandIn) { sessions[sessionId] }
                    if (session != null && !session.ended && drivePresent) {
                        call.reply(HttpStatusCode.OK, buildJsonObject {
                            put("alive", true)
                            put("owner_id", session.ownerId)
                        })
                    } else {
                        call.reply(HttpStatusCode.Gone, errorBody("session-dead", "alive" to false))
                    }
                }
                get("/miab/status") {
                    val waiting = synchronized(this@BiosigDaemonStandIn) { messages.toList() }
                    call.reply(HttpStatusCode.OK, buildJsonObject {
                        put("has_message", waiting.isNotEmpty())
                        put("count", waiting.size)
                        waiting.lastOrNull()?.let {
                            put("from", it.first)
                            put("preview", it.second)
                        }
                    })
                }
            }
        }
        return this
    }

    private suspend fun ApplicationCall.reply(status: HttpStatusCode, body: JsonObject) =
        respondText(body.toString(), ContentType.Application.Json, status)

    private fun errorBody(error: String, vararg extra: Pair<String, Any>) = buildJsonObject {
        put("error", error)
        for ((key, value) in extra) {
            when (value) {
                is Boolean -> put(key, value)
                else -> put(key, value.toString())
            }
        }
    }

    private fun JsonObject.string(key: String) = (get(key) as? JsonPrimitive)?.content.orEmpty()

    private fun JsonObject.doubles(key: String) = (get(key) as? JsonArray)?.map { it.jsonPrimitive.double }

    private fun cosine(a: List<Double>, b: List<Double>): Double {
        if (a.isEmpty() || a.size != b.size) return 0.0
        var dot = 0.0
        var na = 0.0
        var nb = 0.0
        for (i in a.indices) {
            dot += a[i] * b[i]
            na += a[i] * a[i]
            nb += b[i] * b[i]
        }
        return if (na == 0.0 || nb == 0.0) 0.0 else dot / sqrt(na * nb)
    }

    companion object {
        private const val FACE_MATCH = 0.9
        private const val VOICE_PITCH_TOLERANCE = 0.15
        private const val VOICE_MFCC_MATCH = 0.8

        private val PHRASES = listOf(
            "ph-01" to "Amber light rests on the northern gate",
            "ph-02" to "Seven lanterns guide the harbor home",
            "ph-03" to "The quiet river keeps its own time",
            "ph-04" to "Cold iron remembers the forge",
            "ph-05" to "A copper bell wakes the valley",
        )
        private val DIRECTIONS = listOf("left", "right", "nod")
    }
}
