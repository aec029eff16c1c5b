/*
 * Runs a batch of pending commands in list order. Each recognized type rewrites the shared
 * EndpointRuntimeState, a snapshot is saved through the session store after every state change,
 * and one telemetry event is collected per handled command. Every command first passes through
 * markCommandStarted, then through its branch, and most branches end with markCommandCompleted;
 * rollback and upgrade write their completion fields inline instead. Telemetry goes to the gateway
 * in one call after the loop, and the IDs of handled commands are returned. A type with no branch
 * is still marked as started but is neither acknowledged nor reported.
 */
package us.evnovik.lisa.endpoint.sync

import java.time.Instant
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import us.evnovik.lisa.endpoint.models.CachedPolicyBundle
import us.evnovik.lisa.endpoint.models.EndpointRuntimeSnapshot
import us.evnovik.lisa.endpoint.models.EndpointRuntimeState
import us.evnovik.lisa.endpoint.models.EndpointTelemetryEvent
import us.evnovik.lisa.endpoint.models.PendingCommand
import us.evnovik.lisa.endpoint.storage.EndpointPolicyStore
import us.evnovik.lisa.endpoint.storage.EndpointSessionStore

class CommandExecutor(
    private val gatewayClient: GatewayClient,
    private val sessionStore: EndpointSessionStore,
    private val policyStore: EndpointPolicyStore,
) {
    /**
     * The result holds only IDs of commands whose branch ran to the end; if any call throws, the
     * loop stops, state changes already saved stay persisted, and the collected telemetry is never
     * sent.
     */
    suspend fun execute(deviceId: String, commands: List<PendingCommand>): List<String> {
        val acknowledged = mutableListOf<String>()
        val telemetry = mutableListOf<EndpointTelemetryEvent>()
        commands.forEach { command ->
            markCommandStarted(command.type, commands.size - acknowledged.size)
            when (command.type) {
                "sync-policy" -> {
                    // The policy comes from the gateway rather than from the command payload, so
                    // this command only triggers the fetch.
                    val response = gatewayClient.getCurrentPolicy()
                    // applyPolicy already records completion; the markCommandCompleted call below
                    // then rewrites the stage to "sync-policy-complete" and replaces the
                    // decremented pending count with the batch-based one.
                    applyPolicy(response.policyBundle, command.type)
                    markCommandCompleted(command.type, "Policy ${response.policyBundle.version} applied", commands.size - acknowledged.size - 1)
                    telemetry += createTelemetryEvent(
                        deviceId = deviceId,
                        commandType = command.type,
                        policyVersion = response.policyBundle.version,
                        details = mapOf("mode" to response.policyBundle.mode),
                    )
                    acknowledged += command.commandId
                }
                "quarantine-review" -> {
                    // Enters quarantine whatever the current policy mode is, and sets the sync
                    // interval to a fixed 30 seconds.
                    EndpointRuntimeState.update {
                        it.copy(
                            mode = "quarantine",
                            trustState = "quarantined",
                            syncIntervalSeconds = 30,
                            lastCommandType = command.type,
                            commandStage = "quarantine-review",
                            commandProgressPercent = 90,
                            quarantineActive = true,
                            actionsBlocked = true,
                            enforcementReason = "manual-review-required",
                        )
                    }
                    // The snapshot is saved before markCommandCompleted, which then overwrites
                    // commandStage and commandProgressPercent with its own completion values.
                    sessionStore.saveSnapshot(EndpointRuntimeState.snapshot())
                    markCommandCompleted(command.type, "Quarantine review applied", commands.size - acknowledged.size - 1)
                    // The event reads state after completion, so it reports mode "quarantine" and
                    // the risk score currently stored.
                    telemetry += createTelemetryEvent(
                        deviceId = deviceId,
                        commandType = command.type,
                        policyVersion = EndpointRuntimeState.snapshot().localPolicyVersion,
                        riskScore = EndpointRuntimeState.snapshot().riskScore,
                        details = mapOf("mode" to EndpointRuntimeState.snapshot().mode),
                    )
                    acknowledged += command.commandId
                }
                "risk-review" -> {
                    // Reads "riskScore" from a JSON object payload; a missing payload, a missing
                    // key or a value that does not parse as an Int falls back to the current
                    // score, while a payload that is not an object makes jsonObject throw.
                    val riskScore = command.payload?.jsonObject?.get("riskScore")?.jsonPrimitive?.content?.toIntOrNull()
                        ?: EndpointRuntimeState.snapshot().riskScore
                    EndpointRuntimeState.update {
                        // The score can only rise: with a current 40, a payload of 70 gives 70 and
                        // a payload of 20 keeps 40. The interval is capped at 60 seconds, so 300
                        // becomes 60 and 30 stays 30, and both quarantine gates are lifted.
                        it.copy(
                            riskScore = maxOf(it.riskScore, riskScore),
                            trustState = "guarded",
                            syncIntervalSeconds = minOf(it.syncIntervalSeconds, 60),
                            lastCommandType = command.type,
                            commandStage = "risk-review",
                            commandProgressPercent = 85,
                            quarantineActive = false,
                            actionsBlocked = false,
                            enforcementReason = "risk-review-increase-telemetry",
                        )
                    }
                    sessionStore.saveSnapshot(EndpointRuntimeState.snapshot())
                    // Replaces the "risk-review" stage and the 85 percent set above with
                    // "risk-review-complete" and 100.
                    markCommandCompleted(command.type, "Risk review completed", commands.size - acknowledged.size - 1)
                    telemetry += createTelemetryEvent(
                        deviceId = deviceId,
                        commandType = command.type,
                        policyVersion = EndpointRuntimeState.snapshot().localPolicyVersion,
                        riskScore = EndpointRuntimeState.snapshot().riskScore,
                        details = mapOf("syncIntervalSeconds" to EndpointRuntimeState.snapshot().syncIntervalSeconds.toString()),
                    )
                    acknowledged += command.commandId
                }
                "runtime-rollback" -> {
                    // Records the request only and skips markCommandCompleted, so the stage stays
                    // "rollback-requested" rather than a "-complete" value; the pending count
                    // leaves out this command and is clamped at zero.
                    EndpointRuntimeState.update {
                        it.copy(
                            lastCommandType = command.type,
                            lastCommandAt = Instant.now().toString(),
                            commandStage = "rollback-requested",
                            commandProgressPercent = 100,
                            operationState = "Rollback requested by creator",
                            upgradeState = "rollback-requested",
                            pendingCommandCount = maxOf(commands.size - acknowledged.size - 1, 0),
                            lastCommandStatus = "completed",
                            lastCommandResult = "Rollback request recorded",
                            enforcementReason = "owner-rollback-requested",
                        )
                    }
                    sessionStore.saveSnapshot(EndpointRuntimeState.snapshot())
                    telemetry += createTelemetryEvent(
                        deviceId = deviceId,
                        commandType = command.type,
                        policyVersion = EndpointRuntimeState.snapshot().localPolicyVersion,
                        details = mapOf("action" to "runtime-rollback"),
                    )
                    acknowledged += command.commandId
                }
                "runtime-upgrade" -> {
                    // Mirrors the rollback branch: completion fields are written here directly,
                    // which leaves the stage at "upgrade-requested".
                    EndpointRuntimeState.update {
                        it.copy(
                            lastCommandType = command.type,
                            lastCommandAt = Instant.now().toString(),
                            commandStage = "upgrade-requested",
                            commandProgressPercent = 100,
                            operationState = "Upgrade requested by creator",
                            upgradeState = "upgrade-requested",
                            pendingCommandCount = maxOf(commands.size - acknowledged.size - 1, 0),
                            lastCommandStatus = "completed",
                            lastCommandResult = "Upgrade request recorded",
                            enforcementReason = "owner-upgrade-requested",
                        )
                    }
                    sessionStore.saveSnapshot(EndpointRuntimeState.snapshot())
                    telemetry += createTelemetryEvent(
                        deviceId = deviceId,
                        commandType = command.type,
                        policyVersion = EndpointRuntimeState.snapshot().localPolicyVersion,
                        details = mapOf("action" to "runtime-upgrade"),
                    )
                    acknowledged += command.commandId
                }
                "runtime-restart" -> {
                    // The next sync is scheduled one current interval from now.
                    EndpointRuntimeState.update {
                        // Only the command fields and the next sync time change; mode, trust state
                        // and the gate flags stay as they were.
                        it.copy(
                            lastCommandType = command.type,
                            commandStage = "restart-runtime",
                            commandProgressPercent = 100,
                            nextSyncAt = Instant.now().plusSeconds(it.syncIntervalSeconds.toLong()).toString(),
                        )
                    }
                    sessionStore.saveSnapshot(EndpointRuntimeState.snapshot())
                    // Replaces the "restart-runtime" stage with "runtime-restart-complete".
                    markCommandCompleted(command.type, "Runtime restart completed", commands.size - acknowledged.size - 1)
                    telemetry += createTelemetryEvent(
                        deviceId = deviceId,
                        commandType = command.type,
                        policyVersion = EndpointRuntimeState.snapshot().localPolicyVersion,
                        details = mapOf("action" to "runtime-restart"),
                    )
                    acknowledged += command.commandId
                }
                "sync-flush" -> {
                    // Setting nextSyncAt to the current instant makes the next sync due at once
                    // rather than one interval later.
                    EndpointRuntimeState.update {
                        it.copy(
                            lastCommandType = command.type,
                            nextSyncAt = Instant.now().toString(),
                            commandStage = "flush-sync",
                            commandProgressPercent = 100,
                        )
                    }
                    sessionStore.saveSnapshot(EndpointRuntimeState.snapshot())
                    markCommandCompleted(command.type, "Sync flush requested", commands.size - acknowledged.size - 1)
                    telemetry += createTelemetryEvent(
                        deviceId = deviceId,
                        commandType = command.type,
                        policyVersion = EndpointRuntimeState.snapshot().localPolicyVersion,
                        details = mapOf("action" to "sync-flush"),
                    )
                    acknowledged += command.commandId
                }
            }
        }
        // All events go out in a single sendEvents call, which is skipped when no command was
        // handled.
        if (telemetry.isNotEmpty()) {
            gatewayClient.sendEvents(telemetry)
        }
        return acknowledged
    }

    /**
     * Saves the bundle to the policy store before touching runtime state, then takes mode,
     * version, gates and interval from it; the interval is converted from minutes, so 5 becomes
     * 300 seconds, and the pending count is decremented from its stored value and clamped at zero.
     */
    private fun applyPolicy(policy: CachedPolicyBundle, commandType: String) {
        policyStore.savePolicy(policy)
        // The quarantine and actions-blocked gates follow only a "quarantine" mode.
        EndpointRuntimeState.update {
            it.copy(
                mode = policy.mode,
                localPolicyVersion = policy.version,
                syncIntervalSeconds = policy.controls.syncIntervalMinutes * 60,
                quarantineActive = policy.mode == "quarantine",
                actionsBlocked = policy.mode == "quarantine",
                enforcementReason = if (policy.mode == "quarantine") "policy-enforced-quarantine" else null,
                lastCommandType = commandType,
                lastCommandStatus = "completed",
                lastCommandResult = "Policy synchronized",
                commandStage = "policy-applied",
                commandProgressPercent = 100,
                operationState = "Policy ${policy.version} active",
                lastCommandAt = Instant.now().toString(),
                pendingCommandCount = maxOf(it.pendingCommandCount - 1, 0),
            )
        }
        sessionStore.saveSnapshot(EndpointRuntimeState.snapshot())
    }

    /**
     * Clears any earlier command result so that output from the previous command does not
     * show while this one runs.
     */
    private fun markCommandStarted(commandType: String, pendingCount: Int) {
        EndpointRuntimeState.update {
            it.copy(
                lastCommandStatus = "executing",
                lastCommandResult = null,
                lastCommandType = commandType,
                lastCommandAt = Instant.now().toString(),
                commandStage = commandType,
                commandProgressPercent = 25,
                operationState = "Executing $commandType",
                pendingCommandCount = pendingCount,
            )
        }
        sessionStore.saveSnapshot(EndpointRuntimeState.snapshot())
    }

    /**
     * Sets progress to 100 and the stage to the type plus "-complete", for example
     * "sync-flush-complete"; the result text becomes both the command result and the operation
     * state, and a negative pending count is clamped to zero.
     */
    private fun markCommandCompleted(commandType: String, result: String, pendingCount: Int) {
        EndpointRuntimeState.update {
            it.copy(
                lastCommandType = commandType,
                lastCommandStatus = "completed",
                lastCommandResult = result,
                lastCommandAt = Instant.now().toString(),
                operationState = result,
                pendingCommandCount = maxOf(pendingCount, 0),
                commandStage = "${commandType}-complete",
                commandProgressPercent = 100,
            )
        }
        sessionStore.saveSnapshot(EndpointRuntimeState.snapshot())
    }

    /**
     * Every event has the type "command-executed"; riskScore stays null unless passed, which only
     * the quarantine-review and risk-review branches do, and occurredAt is stamped when the event
     * is built, not when the batch is sent.
     */
    private fun createTelemetryEvent(
        deviceId: String,
        commandType: String,
        policyVersion: String?,
        riskScore: Int? = null,
        details: Map<String, String> = emptyMap(),
    ): EndpointTelemetryEvent = EndpointTelemetryEvent(
        eventType = "command-executed",
        deviceId = deviceId,
        commandType = commandType,
        policyVersion = policyVersion,
        riskScore = riskScore,
        occurredAt = Instant.now().toString(),
        details = details,
    )
}
