// Shared part of the stand-in servers: a Ktor CIO server on 127.0.0.1 (port 0 picks a free one), its
// base URL, and stopping it.
package us.evnovik.lisa.endpoint.stubs

import io.ktor.server.application.Application
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import kotlinx.coroutines.runBlocking

abstract class LocalServer {
    private var server: EmbeddedServer<*, *>? = null
    var baseUrl: String = ""
        private set

    protected fun serve(port: Int, module: Application.() -> Unit) {
        val engine = embeddedServer(CIO, port = port, host = "127.0.0.1", module = module)
        engine.start(wait = false)
        server = engine
        val boundPort = runBlocking { engine.engine.resolvedConnectors().first().port }
        baseUrl = "http://127.0.0.1:$boundPort"
    }

    fun stop() {
        server?.stop(gracePeriodMillis = 100, timeoutMillis = 1000)
        server = null
    }
}
