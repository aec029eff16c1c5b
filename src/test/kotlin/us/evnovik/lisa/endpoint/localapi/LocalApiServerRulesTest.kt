package us.evnovik.lisa.endpoint.localapi

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import us.evnovik.lisa.endpoint.core.EndpointTestSupport.Reply
import us.evnovik.lisa.endpoint.core.EndpointTestSupport.freePort
import us.evnovik.lisa.endpoint.core.EndpointTestSupport.http
import us.evnovik.lisa.endpoint.core.EndpointTestSupport.httpFrom
import us.evnovik.lisa.endpoint.models.LocalApiSecurityConfig
import us.evnovik.lisa.endpoint.storage.EndpointSessionStore

/** The local API's token and private-network checks, over real HTTP. */
@RunWith(RobolectricTestRunner::class)
class LocalApiServerRulesTest {
    /**
     * A 64-character token. Its reverse has the same length but a different value.
     */
    private val token = "a".repeat(32) + "b".repeat(32)

    private fun withServer(config: LocalApiSecurityConfig, block: (port: Int) -> Unit) {
        val port = freePort()
        // Only the rules under test come from the caller. The port and token are filled in here.
        val server = LocalApiServer(config.copy(port = port, authToken = token), EndpointSessionStore(RuntimeEnvironment.getApplication()))
        server.start()
        try {
            block(port)
        } finally {
            // The server is stopped even when an assertion fails, so its port is released.
            server.stop()
        }
    }

    @Test
    fun aTokenIsNeededWhenAuthIsRequired() {
        withServer(LocalApiSecurityConfig(bindHost = "127.0.0.1")) { port ->
            val url = "http://127.0.0.1:$port/api/v1/runtime"
            assertEquals(Reply(401, """{"error":"missing-or-invalid-token"}"""), http(url))
            // A wrong token of the right length is refused.
            assertEquals(401, http(url, mapOf("X-RNK-LISA-Token" to token.reversed())).code)
            assertEquals(200, http(url, mapOf("X-RNK-LISA-Token" to token)).code)
            // The token is accepted both in X-RNK-LISA-Token and as a Bearer token.
            assertEquals(200, http(url, mapOf("Authorization" to "Bearer $token")).code)
            // POST routes need the token too.
            assertEquals(401, http("http://127.0.0.1:$port/api/v1/config/gateway", postJson = """{"gatewayUrl":"x"}""").code)
        }
        withServer(LocalApiSecurityConfig(bindHost = "127.0.0.1", authRequired = false)) { port ->
            assertEquals(200, http("http://127.0.0.1:$port/api/v1/enforcement").code)
        }
    }

    @Test
    fun onlyPrivateOrLoopbackCallersWhenPrivateNetworkOnly() {
        // 127.0.0.2 is outside the ranges the server counts as private or loopback.
        withServer(LocalApiSecurityConfig(bindHost = "127.0.0.1")) { port ->
            assertEquals(Reply(403, """{"error":"private-network-only"}"""), httpFrom("127.0.0.2", port, "/api/v1/health", token))
            // The same request from loopback with the same token passes.
            assertEquals(200, httpFrom("127.0.0.1", port, "/api/v1/health", token).code)
        }
        withServer(LocalApiSecurityConfig(bindHost = "127.0.0.1", allowPrivateNetworkOnly = false)) { port ->
            assertEquals(200, httpFrom("127.0.0.2", port, "/api/v1/health", token).code)
        }
    }
}
