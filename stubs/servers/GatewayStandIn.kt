// Stand-in for the LISA gateway that GatewayClient talks to (enrollment, heartbeat, pending
// commands, current policy, event batches, acks). In-memory state; every answer is computed from
// the request and that state. Pending commands are fed through enqueueCommand.
package us.evnovik.lisa.endpoint.stubs

import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import us.evnovik.lisa.endpoint.models.CachedPolicyBundle
import us.evnovik.lisa.endpoint.models.CommandAckPayload
import us.evnovik.lisa.endpoint.models.CommandAckResponse
import us.evnovik.lisa.endpoint.models.EndpointTelemetryEvent
import us.evnovik.lisa.endpoint.models.EnrollmentRequestPayload
import us.evnovik.lisa.endpoint.models.EnrollmentRequestResponse
import us.evnovik.lisa.endpoint.models.EnrollmentVerifyPayload
import us.evnovik.lisa.endpoint.models.EnrollmentVerifyResponse
import us.evnovik.lisa.endpoint.models.EventBatchPayload
import us.evnovik.lisa.endpoint.models.EventBatchResponse
import us.evnovik.lisa.endpoint.models.HeartbeatPayload
import us.evnovik.lisa.endpoint.models.HeartbeatResponse
import us.evnovik.lisa.endpoint.models.InitialPolicy
import us.evnovik.lisa.endpoint.models.PendingCommand
import us.evnovik.lisa.endpoint.models.PendingCommandsResponse
import us.evnovik.lisa.endpoint.models.PolicyControls
import us.evnovik.lisa.endpoint.models.PolicyResponse
import us.evnovik.lisa.endpoint.models.PolicyTarget

class GatewayStandIn {
    class Device(
        val deviceId: String,
        val ownerId: String?,
        val enrolledAt: String,
        val accessToken: String,
        val refreshToken: String,
        val deviceCertificate: String,
        var trustState: String = "trusted",
        var policyVersion: String,
        var lastHeartbeatAt: String? = null,
        var lastRiskScore: Int = 0,
        val pendingCommands: MutableList<PendingCommand> = mutableListOf(),
        val acknowledgedCommands: MutableList<PendingCommand> = mutableListOf(),
    )

    /** Enrollment requests not yet verified, by request id: the device id they were given and the owner. */
    private val enrollmentRequests = mutableMapOf<String, Pair<String, String?>>()
    val devices = linkedMapOf<String, Device>()
    val receivedEvents = mutableListOf<EndpointTelemetryEvent>()
    /** Every ack call as received: device id and command ids. */
    val acks = mutableListOf<CommandAckPayload>()
    var enrollmentCount = 0
        private set
    private var commandCounter = 0

    /** The policy served by /policy/current; tests may replace it. */
    @Volatile
    var policy = CachedPolicyBundle(
        policyId = "policy-default",
        version = "2024.1",
        issuedAt = Instant.now().toString(),
        expiresAt = Instant.now().plusSeconds(86_400).toString(),
        target = PolicyTarget(platform = "android", groupId = "owners"),
        mode = "guard",
        controls = PolicyControls(localApiEnabled = true, syncIntervalMinutes = 5, telemetryBatchSize = 50),
    )

    private var server: EmbeddedServer<*, *>? = null
    var baseUrl: String = ""
        private set

    fun enqueueCommand(deviceId: String, type: String, payload: JsonElement? = null): PendingCommand = synchronized(this) {
        val device = devices[deviceId] ?: error("unknown device $deviceId")
        val command = PendingCommand("cmd-${++commandCounter}", type, Instant.now().toString(), "pending", payload)
        device.pendingCommands += command
        command
    }

    fun start(port: Int = 0): GatewayStandIn {
        val engine = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true; explicitNulls = false }) }
            routing {
                post("/gateway/v1/enrollment/request") {
                    val body = call.receive<EnrollmentRequestPayload>()
                    val requestId = UUID.randomUUID().toString()
                    val deviceId = "dev-" + requestId.take(8)
                    synchronized(this@GatewayStandIn) { enrollmentRequests[requestId] = deviceId to body.ownerId }
                    val nonce = UUID.randomUUID().toString().replace("-", "")
                    call.respond(EnrollmentRequestResponse(deviceId, body.ownerId, requestId, nonce, "sign:$deviceId:$nonce"))
                }
                post("/gateway/v1/enrollment/verify") {
                    val body = call.receive<EnrollmentVerifyPayload>()
                    val device = synchronized(this@GatewayStandIn) {
                        val request = enrollmentRequests[body.enrollmentRequestId]
                        if (request == null || request.first != body.deviceId) return@synchronized null
                        enrollmentRequests.remove(body.enrollmentRequestId)
                        enrollmentCount++
                        Device(
                            deviceId = body.deviceId,
                            ownerId = request.second,
                            enrolledAt = Instant.now().toString(),
                            accessToken = UUID.randomUUID().toString(),
                            refreshToken = UUID.randomUUID().toString(),
                            deviceCertificate = "cert:" + sha256(body.deviceId + body.enrollmentRequestId),
                            policyVersion = policy.version,
                        ).also { devices[it.deviceId] = it }
                    }
                    if (device == null) {
                        call.respond(HttpStatusCode.BadRequest, mapOf("error" to "unknown-enrollment-request"))
                        return@post
                    }
                    call.respond(
                        EnrollmentVerifyResponse(
                            device.accessToken, device.refreshToken, device.deviceCertificate,
                            InitialPolicy(policy.policyId, policy.version, policy.mode), device.trustState, device.deviceId,
                        )
                    )
                }
                post("/gateway/v1/heartbeat") {
                    val body = call.receive<HeartbeatPayload>()
                    val device = synchronized(this@GatewayStandIn) {
                        devices[body.deviceId]?.also {
                            it.lastHeartbeatAt = Instant.now().toString()
                            it.lastRiskScore = body.riskScore
                        }
                    }
                    if (device == null) {
                        call.respond(HttpStatusCode.NotFound, mapOf("error" to "unknown-device"))
                        return@post
                    }
                    call.respond(
                        HeartbeatResponse(
                            accepted = true,
                            serverTime = Instant.now().toString(),
                            policyRefreshRequired = device.policyVersion != policy.version,
                            commandAvailable = device.pendingCommands.isNotEmpty(),
                            trustState = device.trustState,
                        )
                    )
                }
                get("/gateway/v1/commands/pending") {
                    val deviceId = call.request.queryParameters["deviceId"].orEmpty()
                    val commands = synchronized(this@GatewayStandIn) { devices[deviceId]?.pendingCommands?.toList() }
                    if (commands == null) {
                        call.respond(HttpStatusCode.NotFound, mapOf("error" to "unknown-device"))
                        return@get
                    }
                    call.respond(PendingCommandsResponse(commands))
                }
                get("/gateway/v1/policy/current") {
                    val current = policy
                    val signature = sha256(Json.encodeToString(CachedPolicyBundle.serializer(), current))
                    call.respond(PolicyResponse(current, signature, current.version, current.issuedAt))
                }
                post("/gateway/v1/events/batch") {
                    val body = call.receive<EventBatchPayload>()
                    val response = synchronized(this@GatewayStandIn) {
                        val accepted = body.events.filter { devices.containsKey(it.deviceId) }
                        receivedEvents += accepted
                        EventBatchResponse(
                            accepted = accepted.isNotEmpty(),
                            batchId = "batch-" + UUID.randomUUID().toString().take(8),
                            acceptedCount = accepted.size,
                            rejectedCount = body.events.size - accepted.size,
                            totalStored = receivedEvents.size,
                        )
                    }
                    call.respond(response)
                }
                post("/gateway/v1/commands/ack") {
                    val body = call.receive<CommandAckPayload>()
                    val count = synchronized(this@GatewayStandIn) {
                        acks += body
                        val device = devices[body.deviceId] ?: return@synchronized 0
                        val done = device.pendingCommands.filter { it.commandId in body.commandIds }
                        device.pendingCommands -= done.toSet()
                        device.acknowledgedCommands += done.map { it.copy(status = "acknowledged") }
                        done.size
                    }
                    call.respond(CommandAckResponse(accepted = count > 0, requestId = UUID.randomUUID().toString(), acknowledgedCount = count))
                }
            }
        }
        engine.start(wait = false)
        server = engine
        val boundPort = runBlocking { engine.engine.resolvedConnectors().first().port }
        baseUrl = "http://127.0.0.1:$boundPort"
        return this
    }

    fun stop() {
        server?.stop(gracePeriodMillis = 100, timeoutMillis = 1000)
        server = null
    }

    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
