package us.evnovik.lisa.endpoint.sync

import android.content.Context
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import us.evnovik.lisa.endpoint.models.EndpointRuntimeSnapshot
import us.evnovik.lisa.endpoint.models.EndpointRuntimeState
import us.evnovik.lisa.endpoint.storage.EndpointPolicyStore
import us.evnovik.lisa.endpoint.storage.EndpointSessionStore
import us.evnovik.lisa.endpoint.stubs.GatewayStandIn

/** CommandExecutor's branches and the sync cycle's error paths, against the gateway stand-in. */
@RunWith(RobolectricTestRunner::class)
class CommandRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val gateway = GatewayStandIn().start()
    private val sessionStore = EndpointSessionStore(context).also { it.updateGatewayUrl(gateway.baseUrl) }
    private val policyStore = EndpointPolicyStore(context)
    private val client = GatewayClient(gateway.baseUrl)

    @After
    fun close() {
        // The client is closed before the gateway it talks to.
        client.close()
        gateway.stop()
    }

    /**
     * Requests and verifies enrollment, returning the device id that commands are queued for.
     */
    private fun enroll(): String = runBlocking {
        val request = client.requestEnrollment("odinn")
        client.verifyEnrollment(request.enrollmentRequestId, request.deviceId).deviceId
    }

    private fun run(deviceId: String, type: String, payload: kotlinx.serialization.json.JsonElement? = null): EndpointRuntimeSnapshot {
        val command = gateway.enqueueCommand(deviceId, type, payload)
        // execute returns the ids it handled. The single command must be among them, and the
        // gateway must get an event of its type.
        val handled = runBlocking { CommandExecutor(client, sessionStore, policyStore).execute(deviceId, listOf(command)) }
        assertEquals(listOf(command.commandId), handled)
        assertEquals(type, gateway.receivedEvents.last().commandType)
        // The executor writes to the process-wide state, so the result is read from there.
        return EndpointRuntimeState.snapshot()
    }

    @Test
    fun eachCommandTypeChangesTheRuntimeStateItsOwnWay() {
        // The runtime state is shared by every test in the process, so it starts fresh.
        EndpointRuntimeState.update { EndpointRuntimeSnapshot() }
        val deviceId = enroll()
        // sync-policy below pulls this version-7 quarantine policy from the gateway.
        gateway.policy = gateway.policy.copy(version = "7", mode = "quarantine")

        val policy = run(deviceId, "sync-policy")
        assertEquals("7", policyStore.loadPolicy()!!.version)
        assertEquals("7", policy.localPolicyVersion)
        // 300 s under the policy. Quarantine and risk review below drop it to 30 s.
        assertEquals(300, policy.syncIntervalSeconds)
        assertEquals("policy-enforced-quarantine", policy.enforcementReason)
        assertTrue(policy.quarantineActive && policy.actionsBlocked)

        val quarantine = run(deviceId, "quarantine-review")
        assertEquals("quarantined", quarantine.trustState)
        assertEquals(30, quarantine.syncIntervalSeconds)
        assertEquals("manual-review-required", quarantine.enforcementReason)
        assertEquals("Quarantine review applied", quarantine.lastCommandResult)

        val risk = run(deviceId, "risk-review", buildJsonObject { put("riskScore", 72) })
        assertEquals(72, risk.riskScore)
        assertEquals(72, gateway.receivedEvents.last().riskScore)
        assertEquals("guarded", risk.trustState)
        assertEquals(30, risk.syncIntervalSeconds)
        assertFalse(risk.quarantineActive || risk.actionsBlocked)
        // A later, lower score of 10 leaves 72 in place.
        assertEquals(72, run(deviceId, "risk-review", buildJsonObject { put("riskScore", 10) }).riskScore)

        val restart = run(deviceId, "runtime-restart")
        assertEquals("runtime-restart-complete", restart.commandStage)
        // A restart pushes the next sync more than 20 s ahead. A flush makes it due now.
        assertTrue(Instant.parse(restart.nextSyncAt).isAfter(Instant.now().plusSeconds(20)))
        val flush = run(deviceId, "sync-flush")
        assertEquals("Sync flush requested", flush.lastCommandResult)
        assertFalse(Instant.parse(flush.nextSyncAt).isAfter(Instant.now()))

        val upgrade = run(deviceId, "runtime-upgrade")
        assertEquals("upgrade-requested", upgrade.upgradeState)
        assertEquals("owner-upgrade-requested", upgrade.enforcementReason)
        val rollback = run(deviceId, "runtime-rollback")
        assertEquals("rollback-requested", rollback.upgradeState)
        assertEquals("Rollback requested by creator", rollback.operationState)
        // The rollback is stored in the session too, not only in the runtime state.
        assertEquals("rollback-requested", sessionStore.loadSession().upgradeState)
    }

    @Test
    fun unknownCommandsStayUnacknowledgedAndAFailingGatewayIsReported() {
        EndpointRuntimeState.update { EndpointRuntimeSnapshot() }
        val deviceId = enroll()
        // A last command is set so the idle cycle below can be shown to keep it.
        EndpointRuntimeState.update { it.copy(deviceId = deviceId, lastCommandType = "sync-policy") }
        val coordinator = SyncCoordinator(sessionStore, policyStore)
        // A cycle with nothing to run keeps the last command shown.
        runBlocking { coordinator.performSyncCycle("odinn") }
        assertEquals("sync-policy", EndpointRuntimeState.snapshot().lastCommandType)
        val unknown = gateway.enqueueCommand(deviceId, "wipe-device")
        runBlocking { coordinator.performSyncCycle("odinn") }
        // An unknown type sets no error.
        assertEquals(null, EndpointRuntimeState.snapshot().lastError)
        // It stays pending: no ack is sent and no event is posted.
        assertEquals(listOf(unknown), gateway.devices[deviceId]!!.pendingCommands)
        assertTrue(gateway.acks.isEmpty() && gateway.receivedEvents.isEmpty())

        // A device the gateway does not know: the heartbeat is refused.
        EndpointRuntimeState.update { it.copy(deviceId = "dev-gone") }
        runBlocking { coordinator.performSyncCycle("odinn") }
        val failed = EndpointRuntimeState.snapshot()
        assertTrue(failed.lastError!!.isNotBlank())
        assertEquals("sync-failed", failed.commandStage)
        assertFalse(failed.syncReady)
        // Three cycles in this test, the failed one included.
        assertEquals(3, failed.syncCycleCount)
        coordinator.close()
    }
}
