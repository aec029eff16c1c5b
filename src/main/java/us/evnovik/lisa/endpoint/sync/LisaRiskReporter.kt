/*
 * Builds JSON event payloads from endpoint risk and lifecycle signals and posts them to the LISA
 * events endpoint on background coroutines. Each typed method turns its arguments into anomaly
 * flags, a risk delta and metadata, then delegates to report. report adds the current score from
 * EndpointRuntimeState, clamps it to 0..100 and attaches a shortened SHA-256 of the device ID. All
 * calls share one coroutine scope and one HTTP client, which close releases.
 */
package us.evnovik.lisa.endpoint.sync

import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import us.evnovik.lisa.endpoint.models.EndpointRuntimeState
import java.security.MessageDigest
import java.time.Instant

/**
 * LisaRiskReporter — sends high-value risk and lifecycle events from the Android endpoint
 * back to the LISA risk engine.
 *
 * All calls are fire-and-forget (never block the UI layer).
 * The device ID is hashed before transmission.
 */
class LisaRiskReporter(
    private val lisaPrimaryUrl: String,
    private val lisaApiKey: String,
    private val deviceId: String,
) {
    /**
     * SupervisorJob stops one failed send from cancelling the scope or other in-flight sends, and
     * the IO dispatcher keeps network work off the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val http = HttpClient {
        install(ContentNegotiation) {
            // explicitNulls = false leaves null properties out of the encoded payload instead of
            // writing them as null.
            json(Json { ignoreUnknownKeys = true; explicitNulls = false })
        }
    }

    // --------------------------------------------------------------------------
    // Public reporting methods
    // --------------------------------------------------------------------------

    /** Report a high-value risk or trust event to the LISA engine. Fire-and-forget. */
    fun report(
        eventType: String,
        anomalyFlags: List<String> = emptyList(),
        riskDelta: Int = 0,
        metadata: Map<String, String> = emptyMap(),
    ) {
        // Returns at once, so the caller never sees a result or an error.
        scope.launch {
            // Any exception from hashing, the snapshot or the post is caught and dropped. Ktor
            // does not throw on non-2xx responses by default, so those are ignored too.
            runCatching {
                // The same hash is sent both as userIdHash and as the deviceIdHash metadata entry.
                val userIdHash = hashId(deviceId)
                // The snapshot is read when the coroutine runs, not when report was called. For
                // example, a score of 85 plus a delta of 30 gives 115, which is clamped to 100.
                // Because the right side of + wins, caller keys named deviceIdHash or occurredAt
                // are overwritten.
                val payload = LisaEventPayload(
                    source = "xiom",
                    eventType = eventType,
                    deviceType = "android_endpoint",
                    userIdHash = userIdHash,
                    riskScore = clamp(EndpointRuntimeState.snapshot().riskScore + riskDelta, 0, 100),
                    anomalyFlags = anomalyFlags,
                    metadata = metadata + mapOf(
                        "deviceIdHash" to userIdHash,
                        "occurredAt" to Instant.now().toString(),
                    ),
                    tags = listOf("xiom", "android", eventType),
                )
                http.post("$lisaPrimaryUrl/api/lisa/events") {
                    contentType(ContentType.Application.Json)
                    header("X-API-Key", lisaApiKey)
                    setBody(payload)
                }
            }
        }
    }

    /** Heartbeat — sends the current risk score, trust state and mode. */
    fun reportHeartbeat(riskScore: Int, trustState: String, mode: String) {
        report(
            eventType = "device.heartbeat",
            anomalyFlags = buildList {
                // The riskScore argument only drives flags and metadata. The payload score still
                // comes from the snapshot with a delta of 0.
                if (riskScore >= 70) add("high_risk_device")
                if (trustState == "quarantined") add("device_quarantined")
                if (mode == "quarantine") add("quarantine_mode_active")
            },
            metadata = mapOf(
                "riskScore" to riskScore.toString(),
                "trustState" to trustState,
                "mode" to mode,
            ),
        )
    }

    /** Policy was updated — report the new control-plane posture. */
    fun reportPolicyChange(newMode: String, reason: String?, policyVersion: String?) {
        // Quarantine mode adds 30 to the snapshot score; every other mode adds nothing.
        report(
            eventType = "device.policy_change",
            anomalyFlags = buildList {
                if (newMode == "quarantine") add("device_quarantined")
            },
            riskDelta = if (newMode == "quarantine") 30 else 0,
            metadata = buildMap {
                put("newMode", newMode)
                // A null reason or policyVersion is left out of the metadata rather than stored as
                // null.
                reason?.let { put("reason", it) }
                policyVersion?.let { put("policyVersion", it) }
            },
        )
    }

    /** A control-plane command was received. */
    fun reportCommandReceived(commandType: String, outcome: String) {
        // "quarantine-review" gets both a flag and +20, while "risk-review" gets only +10 and no
        // flag.
        report(
            eventType = "device.command_received",
            anomalyFlags = if (commandType == "quarantine-review") {
                listOf("quarantine_command_received")
            } else emptyList(),
            riskDelta = when (commandType) {
                "quarantine-review" -> 20
                "risk-review" -> 10
                else -> 0
            },
            metadata = mapOf("commandType" to commandType, "outcome" to outcome),
        )
    }

    /** Enrollment completed. */
    fun reportEnrollment(trustState: String) {
        report(
            eventType = "device.enrolled",
            metadata = mapOf("trustState" to trustState),
        )
    }

    /** Sync failed. */
    fun reportSyncFailure(errorSummary: String) {
        // take(80) caps the stored summary at 80 characters; shorter strings pass through
        // unchanged.
        report(
            eventType = "device.sync_failed",
            anomalyFlags = listOf("sync_failure"),
            riskDelta = 5,
            metadata = mapOf("errorClass" to errorSummary.take(80)),
        )
    }

    fun close() {
        http.close()
    }

    // --------------------------------------------------------------------------
    // Helpers
    // --------------------------------------------------------------------------

    private fun hashId(raw: String): String {
        // The 64-character lowercase hex digest is cut to its first 16 characters, which are the
        // first 8 bytes of the hash.
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(raw.toByteArray())
            .joinToString("") { "%02x".format(it) }
            .take(16)
    }

    /**
     * A value of -5 becomes 0 and 115 becomes 100. This assumes min <= max.
     */
    private fun clamp(value: Int, min: Int, max: Int): Int = maxOf(min, minOf(max, value))
}
