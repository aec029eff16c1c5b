/*
 * Turns operator console actions into changed runtime snapshots and suggests a next action for a
 * snapshot. runtimeControlSnapshot builds a copy of a snapshot with the command bookkeeping for
 * one action. applyRuntimeControl runs that inside EndpointRuntimeState.update and then saves the
 * result through the session store. recommendedRuntimeAction reads a snapshot and returns advice
 * text by a fixed priority order.
 */
package us.evnovik.lisa.endpoint.app

import java.time.Instant
import us.evnovik.lisa.endpoint.models.EndpointRuntimeSnapshot
import us.evnovik.lisa.endpoint.models.EndpointRuntimeState
import us.evnovik.lisa.endpoint.storage.EndpointSessionStore

/**
 * Every branch marks the command completed at 100 percent, stamps lastCommandAt with now and
 * clears lastError. The branches differ in syncReady, nextSyncAt and upgradeState. Passing now
 * explicitly gives repeatable timestamps.
 */
fun runtimeControlSnapshot(
    snapshot: EndpointRuntimeSnapshot,
    action: RuntimeControlAction,
    now: Instant = Instant.now(),
): EndpointRuntimeSnapshot {
    // A single ISO-8601 string is reused, so lastCommandAt and any nextSyncAt set to now are
    // identical.
    val timestamp = now.toString()
    return when (action) {
        RuntimeControlAction.FLUSH_SYNC -> snapshot.copy(
            nextSyncAt = timestamp,
            lastCommandType = "sync-flush",
            lastCommandStatus = "completed",
            lastCommandResult = "Sync flush requested from operator console",
            lastCommandAt = timestamp,
            commandStage = "flush-sync",
            commandProgressPercent = 100,
            operationState = "Gateway sync flush requested",
            lastError = null,
        )
        // Clearing a fault leaves sync scheduling alone; nextSyncAt keeps its prior value.
        RuntimeControlAction.CLEAR_FAULT -> snapshot.copy(
            lastError = null,
            lastCommandType = "runtime-clear-fault",
            lastCommandStatus = "completed",
            lastCommandResult = "Runtime fault cleared from operator console",
            lastCommandAt = timestamp,
            commandStage = "fault-cleared",
            commandProgressPercent = 100,
            operationState = "Runtime fault state cleared",
        )
        // With syncIntervalSeconds of 300 and now at T, nextSyncAt becomes T plus 300 seconds,
        // whereas flush and optimize set it to now itself.
        RuntimeControlAction.RESTART_RUNTIME -> snapshot.copy(
            syncReady = true,
            lastError = null,
            nextSyncAt = now.plusSeconds(snapshot.syncIntervalSeconds.toLong()).toString(),
            lastCommandType = "runtime-restart",
            lastCommandStatus = "completed",
            lastCommandResult = "Runtime restart requested from operator console",
            lastCommandAt = timestamp,
            commandStage = "restart-runtime",
            commandProgressPercent = 100,
            operationState = "Runtime restart requested",
        )
        RuntimeControlAction.OPTIMIZE_DEVICE -> snapshot.copy(
            syncReady = true,
            lastError = null,
            nextSyncAt = timestamp,
            lastCommandType = "device-optimize",
            lastCommandStatus = "completed",
            lastCommandResult = "Device optimization requested from agency dashboard",
            lastCommandAt = timestamp,
            commandStage = "device-optimization",
            commandProgressPercent = 100,
            operationState = "Device optimization requested",
        )
        // Upgrade and rollback only record upgradeState and leave syncReady and nextSyncAt
        // untouched. recommendedRuntimeAction matches these exact strings.
        RuntimeControlAction.REQUEST_UPGRADE -> snapshot.copy(
            upgradeState = "upgrade-requested",
            lastCommandType = "runtime-upgrade",
            lastCommandStatus = "completed",
            lastCommandResult = "Upgrade request recorded from operator console",
            lastCommandAt = timestamp,
            commandStage = "upgrade-requested",
            commandProgressPercent = 100,
            operationState = "Upgrade requested by creator",
            lastError = null,
        )
        RuntimeControlAction.REQUEST_ROLLBACK -> snapshot.copy(
            upgradeState = "rollback-requested",
            lastCommandType = "runtime-rollback",
            lastCommandStatus = "completed",
            lastCommandResult = "Rollback request recorded from operator console",
            lastCommandAt = timestamp,
            commandStage = "rollback-requested",
            commandProgressPercent = 100,
            operationState = "Rollback requested by creator",
            lastError = null,
        )
    }
}

fun applyRuntimeControl(
    sessionStore: EndpointSessionStore,
    action: RuntimeControlAction,
) {
    // The transform runs inside update, so it receives the state current at that moment. The
    // snapshot update returns is what gets saved.
    val updated = EndpointRuntimeState.update { current ->
        runtimeControlSnapshot(current, action)
    }
    sessionStore.saveSnapshot(updated)
}

fun recommendedRuntimeAction(snapshot: EndpointRuntimeSnapshot): String {
    // The first true condition wins. For example, serviceRunning false with pendingCommandCount 3
    // yields Restart runtime, and only a count above zero suggests a flush.
    return when {
        !snapshot.serviceRunning -> "Restart runtime"
        !snapshot.lastError.isNullOrBlank() -> "Clear runtime fault after review"
        !snapshot.syncReady -> "Run optimization now"
        snapshot.pendingCommandCount > 0 -> "Flush sync now"
        snapshot.upgradeState == "upgrade-requested" -> "Monitor upgrade completion"
        snapshot.upgradeState == "rollback-requested" -> "Confirm rollback execution"
        else -> "No urgent intervention required"
    }
}
