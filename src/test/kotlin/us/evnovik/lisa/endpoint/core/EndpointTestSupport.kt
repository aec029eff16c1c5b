package us.evnovik.lisa.endpoint.core

import android.content.Context
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import us.evnovik.lisa.endpoint.models.EndpointRuntimeSnapshot
import us.evnovik.lisa.endpoint.models.EndpointRuntimeState
import us.evnovik.lisa.endpoint.storage.EndpointSessionStore

/** Settings and HTTP calls the endpoint-agent tests share. */
internal object EndpointTestSupport {
    data class Reply(val code: Int, val body: String)

    /**
     * Port 0 makes the OS pick an unused port. The socket is closed before returning, so the
     * caller can bind that port itself.
     */
    fun freePort(): Int = ServerSocket(0).use { it.localPort }

    /**
     * What a new process on a configured device has: the local API on a free loopback port, the
     * gateway URL stored, and the process-wide runtime state fresh (earlier tests share it).
     */
    fun configure(
        context: Context,
        gatewayUrl: String,
        authRequired: Boolean = true,
        privateNetworkOnly: Boolean = true,
    ) {
        // commit() writes synchronously, so the settings are stored before the test goes on.
        // apply() would write them in the background.
        context.getSharedPreferences("rnk_lisa_endpoint_local_api_security", Context.MODE_PRIVATE).edit()
            .putString("bind_host", "127.0.0.1")
            .putInt("port", freePort())
            .putBoolean("auth_required", authRequired)
            .putBoolean("private_network_only", privateNetworkOnly)
            .commit()
        EndpointSessionStore(context).updateGatewayUrl(gatewayUrl)
        EndpointRuntimeState.update { EndpointRuntimeSnapshot() }
    }

    fun awaitState(check: (EndpointRuntimeSnapshot) -> Boolean): EndpointRuntimeSnapshot {
        // Waits up to 20 s, polling every 50 ms. The state is read again on return, so the caller
        // gets a snapshot no older than the check that passed.
        val deadline = System.currentTimeMillis() + 20_000
        while (!check(EndpointRuntimeState.snapshot())) {
            // This two-argument call is the standard library's check, not the parameter. On
            // timeout it throws IllegalStateException with the last state in the message.
            check(System.currentTimeMillis() < deadline) { "timed out; state: ${EndpointRuntimeState.snapshot()}" }
            Thread.sleep(50)
        }
        return EndpointRuntimeState.snapshot()
    }

    fun http(url: String, headers: Map<String, String> = emptyMap(), postJson: String? = null): Reply {
        val connection = URL(url).openConnection() as HttpURLConnection
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        if (postJson != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(postJson.toByteArray()) }
        }
        // Reading responseCode sends the request, including any POST body written above.
        val code = connection.responseCode
        // For codes of 400 and up, HttpURLConnection throws from inputStream, so the body is read
        // from errorStream. That may be null, which gives an empty body.
        val stream = if (code < 400) connection.inputStream else connection.errorStream
        return Reply(code, stream?.bufferedReader()?.use { it.readText() }.orEmpty())
    }

    /** A GET sent from the local address [from] (e.g. 127.0.0.2); returns the status line's code and the body. */
    fun httpFrom(from: String, port: Int, path: String, token: String): Reply = Socket().use { socket ->
        socket.bind(InetSocketAddress(from, 0))
        // The socket is bound to [from] first, so the server sees that address as the caller. The
        // connect times out after 5 s.
        socket.connect(InetSocketAddress("127.0.0.1", port), 5_000)
        // Connection: close makes the server end the stream after one reply, so readText() below
        // returns.
        socket.getOutputStream().write(
            "GET $path HTTP/1.1\r\nHost: 127.0.0.1:$port\r\nX-RNK-LISA-Token: $token\r\nConnection: close\r\n\r\n".toByteArray()
        )
        val text = socket.getInputStream().bufferedReader().readText()
        // "HTTP/1.1 403 Forbidden" gives 403. The body is whatever follows the first blank line.
        Reply(text.substringAfter(' ').take(3).toInt(), text.substringAfter("\r\n\r\n"))
    }
}
