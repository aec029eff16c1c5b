/*
 * Wraps one Ktor HTTP client to call a gateway server's JSON endpoints for device enrollment,
 * heartbeats, pending commands and their acknowledgements, policy, telemetry batches, owner
 * sessions, conversations, managed devices, directives and audit actions. Each suspend method
 * builds its URL from the current base URL, then either sends a serializable payload as a JSON
 * body or appends query parameters, and decodes the response body into the declared response type.
 * The base URL is the only mutable state, and every request reads it when it starts. close
 * releases the underlying client.
 */
package us.evnovik.lisa.endpoint.sync

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import us.evnovik.lisa.endpoint.models.AdminDeviceDetailResponse
import us.evnovik.lisa.endpoint.models.AdminDevicesResponse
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
import us.evnovik.lisa.endpoint.models.LisaConversationExecutePayload
import us.evnovik.lisa.endpoint.models.LisaConversationExecuteResponse
import us.evnovik.lisa.endpoint.models.LisaConversationHistoryResponse
import us.evnovik.lisa.endpoint.models.LisaConversationSendPayload
import us.evnovik.lisa.endpoint.models.LisaConversationSendResponse
import us.evnovik.lisa.endpoint.models.OwnerAuditActionResponse
import us.evnovik.lisa.endpoint.models.OwnerDirectiveApprovePayload
import us.evnovik.lisa.endpoint.models.OwnerDirectiveQueueResponse
import us.evnovik.lisa.endpoint.models.OwnerDirectiveRecordDto
import us.evnovik.lisa.endpoint.models.OwnerSessionEndPayload
import us.evnovik.lisa.endpoint.models.OwnerSessionEndResponse
import us.evnovik.lisa.endpoint.models.OwnerSessionResponse
import us.evnovik.lisa.endpoint.models.OwnerSessionStartPayload
import us.evnovik.lisa.endpoint.models.OwnerSessionVerifyPayload
import us.evnovik.lisa.endpoint.models.PendingCommandsResponse
import us.evnovik.lisa.endpoint.models.PolicyResponse

/**
 * The constructor argument goes through the same normalization as setBaseUrl, so surrounding
 * whitespace or trailing slashes on the default or on a caller's value never reach request URLs.
 */
class GatewayClient(
    initialBaseUrl: String = "http://192.168.1.31:8787",
) {
    private var baseUrl: String = normalizeBaseUrl(initialBaseUrl)

    private val httpClient =
        HttpClient {
            install(ContentNegotiation) {
                json(
                    Json {
                        // Response fields that the model classes lack are skipped instead of
                        // failing decoding.
                        ignoreUnknownKeys = true
                        // Null payload properties are left out of the JSON instead of being sent
                        // as null. When decoding, a missing key for a nullable property reads as
                        // null.
                        explicitNulls = false
                    },
                )
            }
        }

    fun baseUrl(): String = baseUrl

    /**
     * Requests already in flight keep the URL they interpolated. Only calls started after this one
     * use the new value.
     */
    fun setBaseUrl(url: String) {
        baseUrl = normalizeBaseUrl(url)
    }

    /**
     * When ownerId is null, the key is omitted from the body because explicitNulls is off. No
     * status check is made before body(), so decoding is attempted on whatever body comes back.
     */
    suspend fun requestEnrollment(ownerId: String? = null): EnrollmentRequestResponse =
        httpClient
            .post("$baseUrl/gateway/v1/enrollment/request") {
                // ContentNegotiation picks its JSON converter from this header. Without it, the
                // payload object given to setBody would not be converted to JSON.
                contentType(ContentType.Application.Json)
                setBody(EnrollmentRequestPayload(ownerId = ownerId))
            }.body()

    suspend fun verifyEnrollment(
        enrollmentRequestId: String,
        deviceId: String,
    ): EnrollmentVerifyResponse =
        httpClient
            .post("$baseUrl/gateway/v1/enrollment/verify") {
                contentType(ContentType.Application.Json)
                setBody(
                    EnrollmentVerifyPayload(
                        enrollmentRequestId = enrollmentRequestId,
                        deviceId = deviceId,
                    ),
                )
            }.body()

    /**
     * The arguments are positional, so they rely on HeartbeatPayload declaring deviceId before
     * riskScore.
     */
    suspend fun sendHeartbeat(
        deviceId: String,
        riskScore: Int,
    ): HeartbeatResponse =
        httpClient
            .post("$baseUrl/gateway/v1/heartbeat") {
                contentType(ContentType.Application.Json)
                setBody(
                    HeartbeatPayload(
                        deviceId,
                        riskScore,
                    ),
                )
            }.body()

    suspend fun getPendingCommands(deviceId: String): PendingCommandsResponse =
        httpClient
            .get("$baseUrl/gateway/v1/commands/pending") {
                // Parameters added through the url builder are URL-encoded, so a deviceId with
                // reserved characters is escaped in the query string.
                url {
                    parameters.append("deviceId", deviceId)
                }
            }.body()

    /**
     * The request sends no device or session identifier, so every caller gets the same response
     * for a given server state.
     */
    suspend fun getCurrentPolicy(): PolicyResponse =
        httpClient
            .get("$baseUrl/gateway/v1/policy/current")
            .body()

    /**
     * The whole list goes in a single request. An empty list still sends a request with an empty
     * events array.
     */
    suspend fun sendEvents(events: List<EndpointTelemetryEvent>): EventBatchResponse =
        httpClient
            .post("$baseUrl/gateway/v1/events/batch") {
                contentType(ContentType.Application.Json)
                setBody(EventBatchPayload(events = events))
            }.body()

    /**
     * All given command ids are acknowledged in one request for the one device.
     */
    suspend fun acknowledgeCommands(
        deviceId: String,
        commandIds: List<String>,
    ): CommandAckResponse =
        httpClient
            .post("$baseUrl/gateway/v1/commands/ack") {
                contentType(ContentType.Application.Json)
                setBody(
                    CommandAckPayload(
                        deviceId = deviceId,
                        commandIds = commandIds,
                    ),
                )
            }.body()

    /**
     * The three strings are passed by position. Reordering OwnerSessionStartPayload's parameters
     * would still compile but would put values in the wrong fields.
     */
    suspend fun startOwnerSession(
        ownerId: String,
        sharedSecret: String,
        deviceLabel: String,
    ): OwnerSessionResponse =
        httpClient
            .post("$baseUrl/api/v1/owner/session/start") {
                contentType(ContentType.Application.Json)
                setBody(
                    OwnerSessionStartPayload(
                        ownerId,
                        sharedSecret,
                        deviceLabel,
                    ),
                )
            }.body()

    /**
     * This returns the same response type as startOwnerSession, so callers read the session result
     * from one shape at both steps.
     */
    suspend fun verifyOwnerSession(
        sessionId: String,
        stepUpPhrase: String,
    ): OwnerSessionResponse =
        httpClient
            .post("$baseUrl/api/v1/owner/session/verify") {
                contentType(ContentType.Application.Json)
                setBody(
                    OwnerSessionVerifyPayload(
                        sessionId = sessionId,
                        stepUpPhrase = stepUpPhrase,
                    ),
                )
            }.body()

    suspend fun endOwnerSession(sessionId: String): OwnerSessionEndResponse =
        httpClient
            .post("$baseUrl/api/v1/owner/session/end") {
                contentType(ContentType.Application.Json)
                setBody(OwnerSessionEndPayload(sessionId = sessionId))
            }.body()

    /**
     * A null targetDeviceId is omitted from the body rather than sent as null.
     */
    suspend fun sendConversation(
        sessionId: String,
        message: String,
        targetDeviceId: String?,
    ): LisaConversationSendResponse =
        httpClient
            .post("$baseUrl/api/v1/lisa/conversation/send") {
                contentType(ContentType.Application.Json)
                setBody(
                    LisaConversationSendPayload(
                        sessionId = sessionId,
                        message = message,
                        targetDeviceId = targetDeviceId,
                    ),
                )
            }.body()

    /**
     * limit is sent as text without bounds checks, so 0 or negative values reach the server
     * unchanged.
     */
    suspend fun getConversationHistory(
        sessionId: String,
        limit: Int = 20,
    ): LisaConversationHistoryResponse =
        httpClient
            .get("$baseUrl/api/v1/lisa/conversation/history") {
                url {
                    parameters.append("sessionId", sessionId)
                    parameters.append("limit", limit.toString())
                }
            }.body()

    suspend fun executeConversation(
        sessionId: String,
        conversationId: String,
    ): LisaConversationExecuteResponse =
        httpClient
            .post("$baseUrl/api/v1/lisa/conversation/execute") {
                contentType(ContentType.Application.Json)
                setBody(
                    LisaConversationExecutePayload(
                        sessionId = sessionId,
                        conversationId = conversationId,
                    ),
                )
            }.body()

    suspend fun listManagedDevices(): AdminDevicesResponse =
        httpClient
            .get("$baseUrl/gateway/v1/admin/devices")
            .body()

    /**
     * deviceId is inserted into the path without encoding, unlike query parameters. It must not
     * contain "/", "?" or "#", or the request reaches a different path.
     */
    suspend fun getManagedDevice(deviceId: String): AdminDeviceDetailResponse =
        httpClient
            .get("$baseUrl/gateway/v1/admin/devices/$deviceId")
            .body()

    suspend fun listOwnerDirectives(
        sessionId: String?,
        limit: Int = 25,
    ): OwnerDirectiveQueueResponse =
        httpClient
            .get("$baseUrl/api/v1/lisa/directives/queue") {
                url {
                    // A null or blank sessionId leaves the parameter out entirely. For example, "
                    // " produces only limit=25 in the query.
                    if (!sessionId.isNullOrBlank()) {
                        parameters.append("sessionId", sessionId)
                    }
                    parameters.append("limit", limit.toString())
                }
            }.body()

    suspend fun listOwnerAudit(
        sessionId: String?,
        limit: Int = 50,
    ): OwnerAuditActionResponse =
        httpClient
            .get("$baseUrl/api/v1/lisa/audit/actions") {
                url {
                    // This follows the same rule as listOwnerDirectives: a null or blank sessionId
                    // sends only limit, which defaults to 50 here.
                    if (!sessionId.isNullOrBlank()) {
                        parameters.append("sessionId", sessionId)
                    }
                    parameters.append("limit", limit.toString())
                }
            }.body()

    /**
     * The response decodes straight into the directive record rather than into a wrapper type.
     */
    suspend fun approveOwnerDirective(
        sessionId: String,
        directiveId: String,
    ): OwnerDirectiveRecordDto =
        httpClient
            .post("$baseUrl/api/v1/lisa/directives/approve") {
                contentType(ContentType.Application.Json)
                setBody(
                    OwnerDirectiveApprovePayload(
                        sessionId = sessionId,
                        directiveId = directiveId,
                    ),
                )
            }.body()

    /**
     * This closes the shared client used by every request method in this class.
     */
    fun close() {
        httpClient.close()
    }

    private fun normalizeBaseUrl(url: String): String = url.trim().trimEnd('/')
}
