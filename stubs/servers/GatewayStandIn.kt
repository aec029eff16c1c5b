// Stand-in for the LISA gateway that GatewayClient talks to (enrollment, heartbeat, pending
// commands, current policy, event batches, acks; owner sessions, LISA conversation send, execute
// and history, admin devices). In-memory state; every answer is computed from the request and that
// state. Pending commands are fed through enqueueCommand and by executed conversation directives.
package us.evnovik.lisa.endpoint.stubs

import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import us.evnovik.lisa.endpoint.models.AdminDeviceDetail
import us.evnovik.lisa.endpoint.models.AdminDeviceDetailResponse
import us.evnovik.lisa.endpoint.models.AdminDeviceSummary
import us.evnovik.lisa.endpoint.models.AdminDevicesResponse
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
import us.evnovik.lisa.endpoint.models.LisaConversationExchange
import us.evnovik.lisa.endpoint.models.LisaConversationExecutePayload
import us.evnovik.lisa.endpoint.models.LisaConversationExecuteResponse
import us.evnovik.lisa.endpoint.models.LisaConversationHistoryResponse
import us.evnovik.lisa.endpoint.models.LisaConversationSendPayload
import us.evnovik.lisa.endpoint.models.LisaConversationSendResponse
import us.evnovik.lisa.endpoint.models.OwnerSessionEndPayload
import us.evnovik.lisa.endpoint.models.OwnerSessionEndResponse
import us.evnovik.lisa.endpoint.models.OwnerSessionResponse
import us.evnovik.lisa.endpoint.models.OwnerSessionStartPayload
import us.evnovik.lisa.endpoint.models.OwnerSessionVerifyPayload
import us.evnovik.lisa.endpoint.models.PendingCommand
import us.evnovik.lisa.endpoint.models.PendingCommandsResponse
import us.evnovik.lisa.endpoint.models.PolicyControls
import us.evnovik.lisa.endpoint.models.PolicyResponse
import us.evnovik.lisa.endpoint.models.PolicyTarget

class GatewayStandIn : LocalServer() {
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

    /** The owner's credentials this gateway accepts; tests store the same in OwnerControlStore. */
    var ownerSharedSecret = "owner-secret"
    var ownerStepUpPhrase = "step-up phrase"

    class OwnerSession(var response: OwnerSessionResponse, var closed: Boolean = false) {
        /** Newest first. */
        val exchanges = mutableListOf<LisaConversationExchange>()
    }
    val ownerSessions = mutableMapOf<String, OwnerSession>()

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


    fun enqueueCommand(deviceId: String, type: String, payload: JsonElement? = null): PendingCommand = synchronized(this) {
        val device = devices[deviceId] ?: error("unknown device $deviceId")
        val command = PendingCommand("cmd-${++commandCounter}", type, Instant.now().toString(), "pending", payload)
        device.pendingCommands += command
        command
    }

    private fun Device.summary() = AdminDeviceSummary(
        deviceId, ownerId, enrolledAt, trustState, policyVersion, lastHeartbeatAt, lastRiskScore, pendingCommands.toList(),
    )

    /** A verified, open session, or null. */
    private fun activeSession(sessionId: String) = ownerSessions[sessionId]?.takeIf { it.response.stepUpVerified && !it.closed }

    /** The command a directive asks for, and its authority, read from its words. */
    private fun interpret(text: String): Pair<String?, String> = text.lowercase().let {
        when {
            "quarantine" in it || "isolat" in it -> "quarantine-review" to "critical"
            "restart" in it -> "runtime-restart" to "high"
            "rollback" in it -> "runtime-rollback" to "high"
            "risk" in it -> "risk-review" to "high"
            "upgrade" in it || "update" in it -> "runtime-upgrade" to "high"
            "policy" in it -> "sync-policy" to "controlled"
            "flush" in it || "sync" in it -> "sync-flush" to "controlled"
            else -> null to "safe"
        }
    }

    /** The devices a target names: every device for the fleet target, else the one named. */
    private fun targets(targetDeviceId: String?): List<Device> =
        if (targetDeviceId == "all-managed-endpoints") devices.values.toList() else listOfNotNull(devices[targetDeviceId])

    private fun preview(payload: LisaConversationSendPayload): LisaConversationExchange {
        val (command, authority) = interpret(payload.message)
        val targets = targets(payload.targetDeviceId)
        val where = if (targets.isEmpty()) "no managed endpoint" else targets.joinToString { it.deviceId }
        return LisaConversationExchange(
            conversationId = "conv-" + UUID.randomUUID().toString().take(8),
            requestText = payload.message,
            responseText = if (command == null) "I heard \"${payload.message}\"; there is nothing to run on an endpoint."
            else "Understood. I will queue $command for $where.",
            interpretedIntent = command ?: "conversation",
            authority = authority,
            targetDeviceId = payload.targetDeviceId,
            preview = if (command == null) "No endpoint action" else "$command -> $where",
            remoteEligible = command != null && targets.isNotEmpty(),
            requiresApproval = authority == "critical",
        )
    }

    fun start(port: Int = 0): GatewayStandIn {
        serve(port) {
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
                post("/api/v1/owner/session/start") {
                    val body = call.receive<OwnerSessionStartPayload>()
                    if (body.sharedSecret != ownerSharedSecret) {
                        call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "invalid-shared-secret"))
                        return@post
                    }
                    val now = Instant.now()
                    val response = OwnerSessionResponse(
                        "owner-" + UUID.randomUUID().toString().take(8), body.ownerId, body.deviceLabel, now.toString(),
                        now.plusSeconds(3_600).toString(), "owner-pending", stepUpVerified = false, status = "step-up-required",
                    )
                    synchronized(this@GatewayStandIn) { ownerSessions[response.sessionId] = OwnerSession(response) }
                    call.respond(response)
                }
                post("/api/v1/owner/session/verify") {
                    val body = call.receive<OwnerSessionVerifyPayload>()
                    val verified = synchronized(this@GatewayStandIn) {
                        ownerSessions[body.sessionId]?.takeIf { !it.closed && body.stepUpPhrase == ownerStepUpPhrase }?.apply {
                            response = response.copy(scope = "owner-full", stepUpVerified = true, status = "active")
                        }
                    }
                    if (verified == null) {
                        call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "step-up-failed"))
                        return@post
                    }
                    call.respond(verified.response)
                }
                post("/api/v1/owner/session/end") {
                    val body = call.receive<OwnerSessionEndPayload>()
                    val session = synchronized(this@GatewayStandIn) { ownerSessions[body.sessionId]?.also { it.closed = true } }
                    call.respond(OwnerSessionEndResponse(closed = session != null, sessionId = body.sessionId))
                }
                post("/api/v1/lisa/conversation/send") {
                    val body = call.receive<LisaConversationSendPayload>()
                    val exchange = synchronized(this@GatewayStandIn) {
                        activeSession(body.sessionId)?.let { session -> preview(body).also { session.exchanges.add(0, it) } }
                    }
                    if (exchange == null) {
                        call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "owner-session-required"))
                        return@post
                    }
                    call.respond(LisaConversationSendResponse(exchange))
                }
                post("/api/v1/lisa/conversation/execute") {
                    val body = call.receive<LisaConversationExecutePayload>()
                    val response = synchronized(this@GatewayStandIn) {
                        val session = activeSession(body.sessionId) ?: return@synchronized null
                        val index = session.exchanges.indexOfFirst { it.conversationId == body.conversationId }
                        if (index < 0) return@synchronized null
                        val exchange = session.exchanges[index]
                        val command = exchange.interpretedIntent.takeIf { it != "conversation" }
                        val targets = targets(exchange.targetDeviceId)
                        val (status, summary) = when {
                            exchange.requiresApproval -> "awaiting-approval" to "$command awaits owner approval"
                            command == null -> "executed" to "Nothing to run on an endpoint"
                            targets.isEmpty() -> "rejected" to "No managed endpoint to run $command on"
                            else -> {
                                targets.forEach { enqueueCommand(it.deviceId, command) }
                                "executed" to "$command queued for ${targets.joinToString { it.deviceId }}"
                            }
                        }
                        val done = exchange.copy(executionSummary = summary).also { session.exchanges[index] = it }
                        LisaConversationExecuteResponse(done, "dir-" + done.conversationId.removePrefix("conv-"), status)
                    }
                    if (response == null) {
                        call.respond(HttpStatusCode.NotFound, mapOf("error" to "unknown-conversation"))
                        return@post
                    }
                    call.respond(response)
                }
                get("/api/v1/lisa/conversation/history") {
                    val limit = call.request.queryParameters["limit"]?.toIntOrNull() ?: 20
                    val exchanges = synchronized(this@GatewayStandIn) {
                        activeSession(call.request.queryParameters["sessionId"].orEmpty())?.exchanges?.take(limit)
                    }
                    if (exchanges == null) {
                        call.respond(HttpStatusCode.Unauthorized, mapOf("error" to "owner-session-required"))
                        return@get
                    }
                    call.respond(LisaConversationHistoryResponse(exchanges))
                }
                get("/gateway/v1/admin/devices") {
                    call.respond(AdminDevicesResponse(synchronized(this@GatewayStandIn) { devices.values.map { it.summary() } }))
                }
                get("/gateway/v1/admin/devices/{deviceId}") {
                    val detail = synchronized(this@GatewayStandIn) {
                        devices[call.parameters["deviceId"]]?.run {
                            AdminDeviceDetail(
                                deviceId, ownerId, enrolledAt, trustState, accessToken, refreshToken, deviceCertificate,
                                policyVersion, lastHeartbeatAt, lastRiskScore, pendingCommands.toList(), acknowledgedCommands.toList(),
                            )
                        }
                    }
                    if (detail == null) {
                        call.respond(HttpStatusCode.NotFound, mapOf("error" to "unknown-device"))
                        return@get
                    }
                    call.respond(AdminDeviceDetailResponse(detail))
                }
            }
        }
        return this
    }

    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
