/*
 * Runs gateway sync cycles for the endpoint and records each outcome in the shared
 * EndpointRuntimeState. A cycle points the gateway client at the session's URL, enrolls the device
 * when the runtime state has no device id, sends a heartbeat, runs pending commands through
 * CommandExecutor and acknowledges the ones it executed. State changes go through
 * EndpointRuntimeState.update and are saved with saveSnapshot, while an optional LisaRiskReporter
 * mirrors enrollment, commands, heartbeats and failures. Any exception other than cancellation
 * ends the cycle in a sync-failed state instead of propagating.
 */
package us.evnovik.lisa.endpoint.sync

import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CancellationException

import us.evnovik.lisa.endpoint.models.EndpointRuntimeState
import us.evnovik.lisa.endpoint.storage.EndpointPolicyStore
import us.evnovik.lisa.endpoint.storage.EndpointSessionStore

class SyncCoordinator(
    private val sessionStore: EndpointSessionStore,
    private val policyStore: EndpointPolicyStore,
    private val gatewayClient: GatewayClient = GatewayClient(sessionStore.loadSession().gatewayUrl),
    private val lisaPrimaryUrl: String = "http://lisa-primary.example:9876",
    private val lisaApiKey: String = ""
) {
    /**
     * Shares this coordinator's gateway client and stores, so commands run against the same base
     * URL that the cycle sets.
     */
    private val commandExecutor = CommandExecutor(gatewayClient, sessionStore, policyStore)
    /**
     * The reporter exists only when the API key is not blank; otherwise every report call below is
     * skipped through the safe call. Its device id is read from the session once, at construction.
     */
    private val lisaReporter = if (lisaApiKey.isNotBlank()) {
        LisaRiskReporter(
            lisaPrimaryUrl = lisaPrimaryUrl,
            lisaApiKey = lisaApiKey,
            deviceId = sessionStore.loadSession().deviceId ?: "unknown"
        )
    } else null

    /**
     * GatewayConfig.DEFAULT_SYNC_INTERVAL_MS (5 * 60 * 1000) gives 300000 ms, so syncIntervalSeconds is 300.
     */
    fun syncIntervalMillis(): Long = GatewayConfig.DEFAULT_SYNC_INTERVAL_MS

    /**
     * Startup sync is a plain cycle; ownerId is only used if the cycle has to enroll.
     */
    suspend fun performStartupSync(ownerId: String? = null) {
        performSyncCycle(ownerId)
    }

    suspend fun performSyncCycle(ownerId: String? = null) {
        try {
            val session = sessionStore.loadSession()
            // Reapplied every cycle, so a gateway URL changed in the session takes effect without
            // rebuilding the client.
            gatewayClient.setBaseUrl(session.gatewayUrl)
            val syncIntervalMs = syncIntervalMillis()

            // Marks the cycle as started and clears the last error before any network call, so
            // observers see 5% progress and syncReady false until a heartbeat is accepted.
            EndpointRuntimeState.update {
                it.copy(
                    syncReady = false,
                    gatewayUrl = gatewayClient.baseUrl(),
                    nextSyncAt = Instant.now().plusMillis(syncIntervalMs).toString(),
                    syncIntervalSeconds = (syncIntervalMs / 1000L).toInt(),
                    commandStage = "sync-cycle",
                    commandProgressPercent = 5,
                    operationState = "Synchronizing with gateway",
                    lastError = null
                )
            }

            val currentState = EndpointRuntimeState.snapshot()
            // Enroll first when no device id is known yet
            val deviceId = if (currentState.deviceId.isNullOrBlank()) {
                // Enrollment takes two steps: the request returns an id pair, which verification
                // turns into the device id that is kept.
                val enrollment = gatewayClient.requestEnrollment(ownerId)
                val verification = gatewayClient.verifyEnrollment(enrollment.enrollmentRequestId, enrollment.deviceId)
                EndpointRuntimeState.update {
                    it.copy(
                        policyLoaded = true,
                        enrolled = true,
                        mode = verification.initialPolicy.mode,
                        trustState = verification.trustState,
                        deviceId = verification.deviceId,
                        lastSyncAt = Instant.now().toString(),
                        nextSyncAt = Instant.now().plusMillis(syncIntervalMs).toString(),
                        commandStage = "enrollment-complete",
                        commandProgressPercent = 100,
                        operationState = "Enrollment completed",
                        lastError = null
                    )
                }
                // Saved right away, so the enrollment survives even if the heartbeat or commands
                // below fail in this cycle.
                sessionStore.saveSnapshot(EndpointRuntimeState.snapshot())
                lisaReporter?.reportEnrollment(verification.trustState)
                verification.deviceId
            } else {
                currentState.deviceId
            }

            // The heartbeat carries the current risk score from the runtime state.
            val heartbeat = gatewayClient.sendHeartbeat(deviceId, EndpointRuntimeState.snapshot().riskScore)
            val pendingCommands = gatewayClient.getPendingCommands(deviceId)
            val executedCommandIds = if (pendingCommands.commands.isEmpty()) {
                emptyList()
            } else {
                // Only commands whose ids the executor returned are reported, each with the status
                // "acknowledged".
                commandExecutor.execute(deviceId, pendingCommands.commands).also { executed ->
                    pendingCommands.commands.filter { executed.contains(it.commandId) }.forEach { cmd ->
                        lisaReporter?.reportCommandReceived(cmd.type, "acknowledged")
                    }
                }
            }
            // With nothing executed, ack is 0 and the gateway is not called.
            val ack = if (executedCommandIds.isEmpty()) 0 else gatewayClient.acknowledgeCommands(deviceId, executedCommandIds).acknowledgedCount

            EndpointRuntimeState.update {
                // policyLoaded stays true once set. With 3 pending commands and 2 acknowledged,
                // pendingCommandCount is 1; the count never goes below 0. lastCommandType keeps
                // its old value when no command ran.
                it.copy(
                    syncReady = heartbeat.accepted,
                    trustState = heartbeat.trustState,
                    lastSyncAt = Instant.now().toString(),
                    nextSyncAt = Instant.now().plus(syncIntervalMs, ChronoUnit.MILLIS).toString(),
                    syncCycleCount = it.syncCycleCount + 1,
                    policyLoaded = it.policyLoaded || !heartbeat.policyRefreshRequired,
                    riskScore = it.riskScore + ack,
                    lastCommandType = pendingCommands.commands.lastOrNull { cmd -> cmd.commandId in executedCommandIds }?.type ?: it.lastCommandType,
                    pendingCommandCount = (pendingCommands.commands.size - ack).coerceAtLeast(0),
                    enrolled = true,
                    commandStage = if (executedCommandIds.isEmpty()) "idle" else "commands-complete",
                    commandProgressPercent = 100,
                    operationState = if (executedCommandIds.isEmpty()) "Idle" else "Executed ${executedCommandIds.size} command(s)",
                    lastError = null
                )
            }
            // Saved before reporting, so the stored snapshot matches what the heartbeat report
            // sends.
            sessionStore.saveSnapshot(EndpointRuntimeState.snapshot())
            val finalState = EndpointRuntimeState.snapshot()
            lisaReporter?.reportHeartbeat(finalState.riskScore, finalState.trustState, finalState.mode)
        } catch (error: Exception) {
            // A cancelled cycle (the service stopping) is no failure: it ends here.
            if (error is CancellationException) throw error
            // A failed cycle still counts toward syncCycleCount and schedules the next window.
            // error.message falls back to the class name, so lastError is never null here.
            EndpointRuntimeState.update {
                // Fields not listed here, such as deviceId, trustState and riskScore, keep their
                // previous values.
                it.copy(
                    syncReady = false,
                    commandStage = "sync-failed",
                    commandProgressPercent = 0,
                    operationState = "Sync failed",
                    gatewayUrl = gatewayClient.baseUrl(),
                    lastSyncAt = Instant.now().toString(),
                    nextSyncAt = Instant.now().plusMillis(syncIntervalMillis()).toString(),
                    syncCycleCount = it.syncCycleCount + 1,
                    lastError = error.message ?: error::class.java.simpleName
                )
            }
            // The failed state is saved too, so its error and next sync time remain after the
            // failed cycle.
            sessionStore.saveSnapshot(EndpointRuntimeState.snapshot())
            lisaReporter?.reportSyncFailure(error::class.java.simpleName)
        }
    }

    /**
     * Closes the reporter, then the gateway client; the command executor uses that same client
     * afterwards.
     */
    fun close() {
        lisaReporter?.close()
        gatewayClient.close()
    }
}
