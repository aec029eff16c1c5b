/*
 * Serves an embedded HTTP API that exposes the endpoint's runtime state and accepts gateway URL
 * changes. Every route first calls authorize, which enforces the private-network rule and then the
 * token rule. Read routes report EndpointRuntimeState.snapshot() in full or in part, and the
 * gateway route writes to both the session store and the runtime state. The server is built when
 * the class is constructed, but it listens only after start and until stop.
 */
package us.evnovik.lisa.endpoint.localapi

import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.header
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.Collections
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import us.evnovik.lisa.endpoint.models.EndpointRuntimeState
import us.evnovik.lisa.endpoint.models.GatewayUrlUpdatePayload
import us.evnovik.lisa.endpoint.models.HealthResponse
import us.evnovik.lisa.endpoint.models.LocalApiSecurityConfig
import us.evnovik.lisa.endpoint.storage.EndpointSessionStore

class LocalApiServer(
  private val securityConfig: LocalApiSecurityConfig,
  internal val sessionStore: EndpointSessionStore
) {
  /**
   * Binding details handed back by start; a wildcard bind host is swapped for a detected LAN
   * address so the base URL is reachable by other hosts.
   */
  private val binding = LocalApiBindingInfo(
    bindHost = securityConfig.bindHost,
    advertisedHost = resolveAdvertisedHost(securityConfig.bindHost),
    port = securityConfig.port,
    baseUrl = securityConfig.baseUrl(resolveAdvertisedHost(securityConfig.bindHost))
  )

  /**
   * The engine is created here, but it does not accept connections until start is called.
   */
  private val server = embeddedServer(CIO, port = securityConfig.port, host = securityConfig.bindHost) {
    install(ContentNegotiation) {
      json()
    }
    routing {
      get("/api/v1/health") {
        // On failure, authorize has already sent a 403 or 401, so the handler only returns.
        if (!authorize(call)) {
          return@get
        }
        // Each request takes a fresh snapshot, so its fields are read from one consistent copy.
        val snapshot = EndpointRuntimeState.snapshot()
        call.respond(
          HealthResponse(
            snapshot.serviceRunning,
            snapshot.serviceRunning,
            localApiEnabled = snapshot.localApiEnabled,
            localApiBindHost = snapshot.localApiBindHost,
            localApiAdvertisedHost = snapshot.localApiAdvertisedHost,
            localApiPort = snapshot.localApiPort,
            localApiBaseUrl = snapshot.localApiBaseUrl,
            localApiAuthRequired = snapshot.localApiAuthRequired,
            localApiPrivateNetworkOnly = snapshot.localApiPrivateNetworkOnly,
            localApiTokenHint = snapshot.localApiTokenHint,
            localApiAuthToken = snapshot.localApiAuthToken,
            dbReady = snapshot.dbReady,
            policyLoaded = snapshot.policyLoaded,
            syncReady = snapshot.syncReady,
            enrolled = snapshot.enrolled,
            mode = snapshot.mode,
            riskScore = snapshot.riskScore,
            trustState = snapshot.trustState,
            deviceId = snapshot.deviceId,
            gatewayUrl = snapshot.gatewayUrl,
            lastSyncAt = snapshot.lastSyncAt,
            nextSyncAt = snapshot.nextSyncAt,
            syncIntervalSeconds = snapshot.syncIntervalSeconds,
            syncCycleCount = snapshot.syncCycleCount,
            localPolicyVersion = snapshot.localPolicyVersion,
            lastCommandType = snapshot.lastCommandType,
            lastCommandStatus = snapshot.lastCommandStatus,
            lastCommandResult = snapshot.lastCommandResult,
            lastCommandAt = snapshot.lastCommandAt,
            commandStage = snapshot.commandStage,
            commandProgressPercent = snapshot.commandProgressPercent,
            operationState = snapshot.operationState,
            upgradeState = snapshot.upgradeState,
            pendingCommandCount = snapshot.pendingCommandCount,
            quarantineActive = snapshot.quarantineActive,
            actionsBlocked = snapshot.actionsBlocked,
            enforcementReason = snapshot.enforcementReason,
            lastError = snapshot.lastError,
            timestamp = snapshot.lastUpdated
          )
        )
      }

      get("/api/v1/runtime") {
        if (!authorize(call)) {
          return@get
        }
        call.respond(EndpointRuntimeState.snapshot())
      }

      get("/api/v1/enforcement") {
        if (!authorize(call)) {
          return@get
        }
        // Returns only the enforcement subset of the snapshot as an ad hoc JSON object.
        val snapshot = EndpointRuntimeState.snapshot()
        call.respond(
          buildJsonObject {
            put("quarantineActive", snapshot.quarantineActive)
            put("actionsBlocked", snapshot.actionsBlocked)
            put("enforcementReason", snapshot.enforcementReason)
            put("mode", snapshot.mode)
          }
        )
      }

      post("/api/v1/config/gateway") {
        if (!authorize(call)) {
          return@post
        }
        val payload = call.receive<GatewayUrlUpdatePayload>()
        // Surrounding whitespace is stripped, so the stored value and the echoed value match
        // exactly.
        val normalized = payload.gatewayUrl.trim()
        // The value is persisted first and then mirrored into runtime state, so later health and
        // runtime calls report the new URL.
        sessionStore.updateGatewayUrl(normalized)
        EndpointRuntimeState.update { snapshot ->
          snapshot.copy(gatewayUrl = normalized)
        }
        call.respond(buildJsonObject { put("accepted", true); put("gatewayUrl", normalized) })
      }
    }
  }

  /**
   * Returns at once because wait is false, and the server keeps running on its own threads.
   */
  fun start(): LocalApiBindingInfo {
    server.start(wait = false)
    return binding
  }

  /**
   * Allows in-flight requests up to 500 ms and forces shutdown after 1000 ms.
   */
  fun stop() {
    server.stop(gracePeriodMillis = 500, timeoutMillis = 1000)
  }

  /**
   * Returns true only when the request may proceed; on false it has already written the error
   * status and body.
   */
  private suspend fun authorize(call: ApplicationCall): Boolean {
    // Drops an IPv6 zone suffix, for example "fe80::1%wlan0" becomes "fe80::1", before the
    // private-range check.
    val remoteHost = call.request.local.remoteHost.substringBefore('%')
    // The network check runs before the token check, so a public caller gets 403 even with a valid
    // token.
    if (securityConfig.allowPrivateNetworkOnly && !isPrivateOrLoopback(remoteHost)) {
      call.response.status(HttpStatusCode.Forbidden)
      call.respond(mapOf("error" to "private-network-only"))
      return false
    }

    if (!securityConfig.authRequired) {
      return true
    }

    // A bearer token takes precedence over the direct token header.
    val authHeader = call.request.header("Authorization")
    // If an Authorization header exists without the "Bearer " prefix, its whole trimmed value is
    // used as the token.
    val bearerToken = authHeader?.removePrefix("Bearer ")?.trim()
    val directToken = call.request.header("X-RNK-LISA-Token")?.trim()
    val token = bearerToken ?: directToken
    // MessageDigest.isEqual compares the byte arrays in time that does not depend on where they
    // first differ; a blank or absent token never matches.
    if (!token.isNullOrBlank() && MessageDigest.isEqual(
        token.toByteArray(Charsets.UTF_8),
        securityConfig.authToken.toByteArray(Charsets.UTF_8)
      )
    ) {
      return true
    }

    call.response.status(HttpStatusCode.Unauthorized)
    call.respond(mapOf("error" to "missing-or-invalid-token"))
    return false
  }

  private fun resolveAdvertisedHost(bindHost: String): String {
    if (bindHost != "0.0.0.0" && bindHost != "::") {
      return bindHost
    }

    // Picks the first site-local IPv4 address on an up, non-loopback interface; if the lookup
    // throws or nothing matches, it yields an empty string.
    return runCatching {
      Collections.list(NetworkInterface.getNetworkInterfaces())
        .filter { netInterface -> netInterface.isUp && !netInterface.isLoopback }
        .flatMap { netInterface -> Collections.list(netInterface.inetAddresses) }
        .filterIsInstance<Inet4Address>()
        .firstOrNull { addr -> !addr.isLoopbackAddress && addr.isSiteLocalAddress }
        ?.hostAddress
    }.getOrNull()
      .orEmpty()
  }

  /**
   * Matches on the textual form only and does no DNS lookup or address parsing.
   */
  private fun isPrivateOrLoopback(host: String): Boolean {
    val normalized = host.lowercase()
    if (normalized == "localhost" || normalized == "::1" || normalized == "127.0.0.1") {
      return true
    }
    if (normalized.startsWith("10.") || normalized.startsWith("192.168.") || normalized.startsWith("169.254.")) {
      return true
    }
    if (normalized.startsWith("172.")) {
      val segments = normalized.split('.')
      val second = segments.getOrNull(1)?.toIntOrNull()
      if (second != null && second in 16..31) {
        return true
      }
    }
    // IPv6 unique-local (fc/fd) and link-local (fe80:) addresses count as private, and the colon
    // test keeps hostnames like "fdserver" from matching.
    return normalized.contains(':') &&
      (normalized.startsWith("fc") || normalized.startsWith("fd") || normalized.startsWith("fe80:"))
  }
}
