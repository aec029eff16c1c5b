package us.evnovik.lisa.endpoint.core

import android.app.NotificationManager
import android.content.Context
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import us.evnovik.lisa.endpoint.R
import us.evnovik.lisa.endpoint.core.EndpointTestSupport.awaitState
import us.evnovik.lisa.endpoint.core.EndpointTestSupport.configure
import us.evnovik.lisa.endpoint.core.EndpointTestSupport.freePort
import us.evnovik.lisa.endpoint.core.EndpointTestSupport.http
import us.evnovik.lisa.endpoint.core.service.EndpointSupervisorService
import us.evnovik.lisa.endpoint.models.CommandAckPayload
import us.evnovik.lisa.endpoint.models.EndpointRuntimeSnapshot
import us.evnovik.lisa.endpoint.models.EndpointRuntimeState
import us.evnovik.lisa.endpoint.storage.EndpointPolicyStore
import us.evnovik.lisa.endpoint.storage.EndpointSessionStore
import us.evnovik.lisa.endpoint.storage.OwnerControlStore
import us.evnovik.lisa.endpoint.stubs.GatewayStandIn

/** The endpoint agent's jobs, each through EndpointSupervisorService as Android creates it. */
@RunWith(RobolectricTestRunner::class)
class EndpointAgentJobsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val gateway = GatewayStandIn().start()

    @After
    fun stopGateway() = gateway.stop()

    /**
     * create() runs only onCreate, which is enough to start the agent.
     */
    private fun startService() = Robolectric.buildService(EndpointSupervisorService::class.java).create()

    @Test
    fun serviceStartPublishesRuntimeStateAndPostsItsNotification() {
        configure(context, gateway.baseUrl)
        val service = startService()
        val state = EndpointRuntimeState.snapshot()
        assertTrue(state.serviceRunning)
        // The local API binds to loopback only.
        assertEquals("127.0.0.1", state.localApiBindHost)
        assertEquals("http://127.0.0.1:${state.localApiPort}", state.localApiBaseUrl)
        assertTrue(state.localApiAuthRequired && state.localApiPrivateNetworkOnly)
        // The generated token is 64 characters long.
        assertEquals(64, state.localApiAuthToken!!.length)
        // The local API is up at the published address.
        assertEquals(200, http("${state.localApiBaseUrl}/api/v1/health", mapOf("X-RNK-LISA-Token" to state.localApiAuthToken!!)).code)

        val notification = shadowOf(service.get()).lastForegroundNotification!!
        val manager = context.getSystemService(NotificationManager::class.java)!!
        assertNotNull(manager.getNotificationChannel(notification.channelId))
        assertEquals(R.drawable.ravyn_crest, notification.smallIcon.resId)

        // The test waits for the first sync cycle so the sync that onCreate started has run before
        // the service is destroyed.
        awaitState { it.syncCycleCount >= 1 }
        service.destroy()
        assertFalse(EndpointRuntimeState.snapshot().serviceRunning)
    }

    @Test
    fun localApiAnswersFromRuntimeStateAndStoresTheGatewayUrl() {
        configure(context, gateway.baseUrl)
        val service = startService()
        val state = awaitState { it.syncCycleCount >= 1 }
        val auth = mapOf("Authorization" to "Bearer ${state.localApiAuthToken}")
        val base = state.localApiBaseUrl + "/api/v1"

        val health = Json.parseToJsonElement(http("$base/health", auth).body).jsonObject
        assertTrue(health["ok"]!!.jsonPrimitive.boolean)
        assertEquals(state.localApiPort, health["localApiPort"]!!.jsonPrimitive.int)
        assertEquals(state.deviceId, health["deviceId"]!!.jsonPrimitive.content)
        val runtime = Json.decodeFromString<EndpointRuntimeSnapshot>(http("$base/runtime", auth).body)
        assertEquals(state.deviceId, runtime.deviceId)
        assertEquals(gateway.baseUrl, runtime.gatewayUrl)
        val enforcement = Json.parseToJsonElement(http("$base/enforcement", auth).body).jsonObject
        // Enforcement exposes exactly these four keys.
        assertEquals(setOf("quarantineActive", "actionsBlocked", "enforcementReason", "mode"), enforcement.keys)
        assertEquals(state.mode, enforcement["mode"]!!.jsonPrimitive.content)

        // The padded URL is trimmed, and the trimmed value is echoed, stored in the session and
        // published in the runtime state.
        val posted = http("$base/config/gateway", auth, """{"gatewayUrl":"  http://127.0.0.1:9400 "}""")
        assertEquals(200, posted.code)
        assertEquals("""{"accepted":true,"gatewayUrl":"http://127.0.0.1:9400"}""", posted.body)
        assertEquals("http://127.0.0.1:9400", EndpointSessionStore(context).loadSession().gatewayUrl)
        assertEquals("http://127.0.0.1:9400", EndpointRuntimeState.snapshot().gatewayUrl)
        service.destroy()
    }

    @Test
    fun gatewaySyncEnrollsRunsCommandsAndIsNotRedoneAtTheNextStart() {
        configure(context, gateway.baseUrl)
        var service = startService()
        val enrolled = awaitState { it.syncCycleCount >= 1 }
        assertNull(enrolled.lastError)
        val deviceId = enrolled.deviceId!!
        assertEquals(setOf(deviceId), gateway.devices.keys)
        // Enrollment carries the owner id from OwnerControlStore.
        assertEquals(OwnerControlStore(context).loadConfig().ownerId, gateway.devices[deviceId]!!.ownerId)
        assertTrue(enrolled.enrolled && enrolled.syncReady)
        assertEquals("trusted", enrolled.trustState)
        assertNotNull(gateway.devices[deviceId]!!.lastHeartbeatAt)
        service.destroy()

        // Commands queued while the service is down are picked up at its next start.
        gateway.policy = gateway.policy.copy(version = "2024.2", mode = "strict")
        val policyCommand = gateway.enqueueCommand(deviceId, "sync-policy")
        val quarantine = gateway.enqueueCommand(deviceId, "quarantine-review")
        // A new process: the runtime state starts empty and is seeded from the stored session.
        EndpointRuntimeState.update { EndpointRuntimeSnapshot() }
        service = startService()
        // The device id is there at once from the stored session, before any sync.
        assertEquals(deviceId, EndpointRuntimeState.snapshot().deviceId)
        val synced = awaitState { it.syncCycleCount >= 1 }
        assertNull(synced.lastError)
        // The enrollment count stays at 1, so the restart does not enroll again.
        assertEquals(1, gateway.enrollmentCount)
        // Both commands are acked in one payload, in queue order.
        assertEquals(listOf(CommandAckPayload(deviceId, listOf(policyCommand.commandId, quarantine.commandId))), gateway.acks)
        assertTrue(gateway.devices[deviceId]!!.pendingCommands.isEmpty())
        assertEquals(listOf("sync-policy", "quarantine-review"), gateway.receivedEvents.map { it.commandType })
        assertEquals("2024.2", EndpointPolicyStore(context).loadPolicy()!!.version)
        assertEquals("quarantine", synced.mode)
        // quarantine-review switches the mode and blocks actions; the reason and the policy
        // version are stored.
        assertTrue(synced.quarantineActive && synced.actionsBlocked)
        val stored = EndpointSessionStore(context).loadSession()
        assertEquals(deviceId, stored.deviceId)
        assertEquals("2024.2", stored.localPolicyVersion)
        assertEquals("manual-review-required", stored.enforcementReason)
        service.destroy()
    }

    @Test
    fun unreachableGatewayShowsAsTheLastError() {
        // freePort gives a port with nothing listening, so the first sync cannot connect.
        configure(context, "http://127.0.0.1:${freePort()}")
        val service = startService()
        val failed = awaitState { it.syncCycleCount >= 1 }
        assertNotNull(failed.lastError)
        // A failed sync still finishes a cycle; it sets commandStage to "sync-failed" and the
        // device stays unenrolled.
        assertEquals("sync-failed", failed.commandStage)
        assertFalse(failed.enrolled)
        service.destroy()
    }
}
