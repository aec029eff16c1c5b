/*
 * Runs as a foreground Android service that wires up the endpoint's stores, starts the local API
 * server and a sync loop, and publishes runtime status. onCreate builds the stores and loads or
 * creates the local API security config. It then starts the server and copies the saved session,
 * the server binding and the security settings into EndpointRuntimeState, before posting a
 * low-importance notification and entering the foreground. A coroutine runs one startup sync, then
 * repeated sync cycles spaced by the coordinator's interval. onDestroy stops the server and
 * coordinator, cancels the loop, saves the runtime snapshot and marks the service stopped.
 */
package us.evnovik.lisa.endpoint.core.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import us.evnovik.lisa.endpoint.R
import us.evnovik.lisa.endpoint.localapi.LocalApiServer
import us.evnovik.lisa.endpoint.models.EndpointRuntimeSnapshot
import us.evnovik.lisa.endpoint.models.EndpointRuntimeState
import us.evnovik.lisa.endpoint.storage.EndpointPolicyStore
import us.evnovik.lisa.endpoint.storage.EndpointSessionStore
import us.evnovik.lisa.endpoint.storage.LocalApiSecurityStore
import us.evnovik.lisa.endpoint.storage.OwnerControlStore
import us.evnovik.lisa.endpoint.sync.SyncCoordinator

class EndpointSupervisorService : Service() {
    private lateinit var sessionStore: EndpointSessionStore
    private lateinit var policyStore: EndpointPolicyStore
    private lateinit var localApiSecurityStore: LocalApiSecurityStore
    private lateinit var localApiServer: LocalApiServer
    private lateinit var syncCoordinator: SyncCoordinator
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the whole scope, and
     * Dispatchers.IO suits the blocking store and sync calls; onDestroy cancels this scope, which
     * ends the sync loop.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        sessionStore = EndpointSessionStore(this)
        policyStore = EndpointPolicyStore(this)
        localApiSecurityStore = LocalApiSecurityStore(this)
        val localApiSecurity = localApiSecurityStore.loadOrCreateConfig()
        localApiServer = LocalApiServer(localApiSecurity, sessionStore)
        syncCoordinator = SyncCoordinator(sessionStore, policyStore)
        // The stored session is read back first, so a device enrolled before is not enrolled again.
        val session = sessionStore.loadSession()
        // start() returns the binding that supplies the published host, port and base URL, so it
        // has to run before the state update below.
        val localApiBinding = localApiServer.start()
        // Besides the session fields, the update sets serviceRunning, localApiEnabled and dbReady
        // to true unconditionally, and exposes the local API security settings, token included, to
        // readers of the runtime state.
        EndpointRuntimeState.update {
            it.copy(
                enrolled = session.enrolled,
                deviceId = session.deviceId,
                trustState = session.trustState,
                mode = session.mode,
                gatewayUrl = session.gatewayUrl,
                lastSyncAt = session.lastSyncAt,
                riskScore = session.riskScore,
                localPolicyVersion = session.localPolicyVersion,
                quarantineActive = session.quarantineActive,
                actionsBlocked = session.actionsBlocked,
                enforcementReason = session.enforcementReason,
                lastCommandType = session.lastCommandType,
                lastCommandStatus = session.lastCommandStatus,
                lastCommandResult = session.lastCommandResult,
                lastCommandAt = session.lastCommandAt,
                commandStage = session.commandStage,
                commandProgressPercent = session.commandProgressPercent,
                operationState = session.operationState,
                upgradeState = session.upgradeState,
                pendingCommandCount = session.pendingCommandCount,
                serviceRunning = true,
                localApiEnabled = true,
                localApiBindHost = localApiBinding.bindHost,
                localApiAdvertisedHost = localApiBinding.advertisedHost,
                localApiPort = localApiBinding.port,
                localApiBaseUrl = localApiBinding.baseUrl,
                localApiAuthRequired = localApiSecurity.authRequired,
                localApiPrivateNetworkOnly = localApiSecurity.allowPrivateNetworkOnly,
                localApiTokenHint = localApiSecurity.tokenHint(),
                localApiAuthToken = localApiSecurity.authToken,
                dbReady = true
            )
        }

        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        )
        // The channel has to exist before this notification is posted, because Android requires a
        // valid channel on API 26 and later; startForeground then keeps the service in the
        // foreground.
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ravyn_crest)
            .build()
        startForeground(NOTIFICATION_ID, notification)

        serviceScope.launch {
            // Every cycle, the startup one included, reads the owner from OwnerControlStore, so an
            // owner change is picked up on the next cycle.
            syncCoordinator.performStartupSync(OwnerControlStore(this@EndpointSupervisorService).loadConfig().ownerId)
            while (isActive) {
                // The interval is read again before each wait, so a changed interval takes effect
                // on the next delay.
                delay(syncCoordinator.syncIntervalMillis())
                if (!isActive) break
                val activeOwner = OwnerControlStore(this@EndpointSupervisorService).loadConfig().ownerId
                syncCoordinator.performSyncCycle(activeOwner)
            }
        }
    }

    /**
     * Teardown stops the server, closes the coordinator and cancels the sync loop, then saves the
     * runtime snapshot; serviceRunning is set to false only after that snapshot is saved.
     */
    override fun onDestroy() {
        localApiServer.stop()
        syncCoordinator.close()
        serviceScope.cancel()
        sessionStore.saveSnapshot(EndpointRuntimeState.snapshot())
        EndpointRuntimeState.update {
            it.copy(
                serviceRunning = false
            )
        }
        super.onDestroy()
    }

    /**
     * Returning null means clients cannot bind; the service runs only as a started foreground
     * service.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * The same channel ID is used both to create the channel and to build the foreground
         * notification.
         */
        private const val CHANNEL_ID = "rnk_lisa_endpoint_runtime"
        private const val NOTIFICATION_ID = 1001
    }
}
