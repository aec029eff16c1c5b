package us.evnovik.lisa.endpoint.app

import java.time.Instant
import us.evnovik.lisa.endpoint.models.EndpointRuntimeSnapshot
import us.evnovik.lisa.endpoint.models.EndpointRuntimeState
import us.evnovik.lisa.endpoint.storage.EndpointSessionStore

/**
 * Pure transform: it reads nothing global apart from the default clock, so callers can pass a
 * fixed instant to get deterministic output.
 */
fun runtimeControlSnapshot(
    snapshot: EndpointRuntimeSnapshot,
    action: RuntimeControlAction,
    now: Instant = Instant.now(),
): EndpointRuntimeSnapshot {
    // Every branch stamps this same ISO-8601 text, so related timestamps in one snapshot always
    // match.
    val timestamp = now.toString()
    return when (action) {
        // Flush sync leaves syncReady and upgradeState as they are and only marks sync as due
        // immediately.
        RuntimeControlAction.FLUSH_SYNC -> snapshot.copy(
            pendingSync = true,
            nextSyncAt = timestamp,
            deviceOptimizationState = "sync-flush",
            deviceOptimizationResult = "completed",
            deviceOptimizationMessage = "Sync flush requested from operator console",
            deviceOptimizationUpdatedAt = timestamp,
            maintenanceWindowId = "flush-sync",
            maintenanceProgress = 100,
            autonomousWaveMessage = "Gateway sync flush requested",
            lastError = null,
        )
        // Clearing a fault leaves sync scheduling alone; pendingSync and nextSyncAt keep their
        // prior values.
        RuntimeControlAction.CLEAR_FAULT -> snapshot.copy(
            lastError = null,
            deviceOptimizationState = "runtime-clear-fault",
            deviceOptimizationResult = "completed",
            deviceOptimizationMessage = "Runtime fault cleared from operator console",
            deviceOptimizationUpdatedAt = timestamp,
            maintenanceWindowId = "fault-cleared",
            maintenanceProgress = 100,
            autonomousWaveMessage = "Runtime fault state cleared",
        )
        // Restart schedules the next sync one interval out, e.g. now 12:00:00 with a 300 s
        // interval gives 12:05:00, unlike flush and optimize, which use now.
        RuntimeControlAction.RESTART_RUNTIME -> snapshot.copy(
            syncReady = true,
            lastError = null,
            pendingSync = true,
            nextSyncAt = now.plusSeconds(snapshot.syncIntervalSeconds.toLong()).toString(),
            deviceOptimizationState = "runtime-restart",
            deviceOptimizationResult = "completed",
            deviceOptimizationMessage = "Runtime restart requested from operator console",
            deviceOptimizationUpdatedAt = timestamp,
            maintenanceWindowId = "restart-runtime",
            maintenanceProgress = 100,
            autonomousWaveMessage = "Runtime restart requested",
        )
        RuntimeControlAction.OPTIMIZE_DEVICE -> snapshot.copy(
            syncReady = true,
            lastError = null,
            pendingSync = true,
            nextSyncAt = timestamp,
            deviceOptimizationState = "device-optimize",
            deviceOptimizationResult = "completed",
            deviceOptimizationMessage = "Device optimization requested from agency dashboard",
            deviceOptimizationUpdatedAt = timestamp,
            maintenanceWindowId = "device-optimization",
            maintenanceProgress = 100,
            autonomousWaveMessage = "Device optimization requested",
        )
        // Upgrade and rollback requests set approvalWaitingCode; the other actions leave any
        // existing code unchanged.
        RuntimeControlAction.REQUEST_UPGRADE -> snapshot.copy(
            upgradeState = "upgrade-requested",
            deviceOptimizationState = "runtime-upgrade",
            deviceOptimizationResult = "completed",
            deviceOptimizationMessage = "Upgrade request recorded from operator console",
            deviceOptimizationUpdatedAt = timestamp,
            maintenanceWindowId = "upgrade-requested",
            maintenanceProgress = 100,
            autonomousWaveMessage = "Upgrade requested by creator",
            approvalWaitingCode = "owner-upgrade-requested",
            lastError = null,
        )
        RuntimeControlAction.REQUEST_ROLLBACK -> snapshot.copy(
            upgradeState = "rollback-requested",
            deviceOptimizationState = "runtime-rollback",
            deviceOptimizationResult = "completed",
            deviceOptimizationMessage = "Rollback request recorded from operator console",
            deviceOptimizationUpdatedAt = timestamp,
            maintenanceWindowId = "rollback-requested",
            maintenanceProgress = 100,
            autonomousWaveMessage = "Rollback requested by creator",
            approvalWaitingCode = "owner-rollback-requested",
            lastError = null,
        )
    }
}

fun applyRuntimeControl(
    sessionStore: EndpointSessionStore,
    action: RuntimeControlAction,
) {
    // The snapshot is built inside the update lambda so it starts from the current state rather
    // than a stale copy.
    val updated = EndpointRuntimeState.update { current ->
        runtimeControlSnapshot(current, action)
    }
    // The saved value is the one returned by update, so storage matches the in-memory runtime
    // state.
    sessionStore.saveSnapshot(updated)
}

fun recommendedRuntimeAction(snapshot: EndpointRuntimeSnapshot): String {
    // Checks run in priority order and the first match wins: a stopped service outranks a fault, a
    // fault outranks sync readiness, and so on. A blank lastError counts as no fault.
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
