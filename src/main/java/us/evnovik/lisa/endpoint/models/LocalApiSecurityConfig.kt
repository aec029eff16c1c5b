/*
 * Serializable local API settings, with helpers that derive a masked token hint and an http base
 * URL.
 */
package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.Serializable

@Serializable
data class LocalApiSecurityConfig(
    val bindHost: String = DEFAULT_BIND_HOST,
    val port: Int = DEFAULT_PORT,
    val authRequired: Boolean = true,
    val allowPrivateNetworkOnly: Boolean = true,
    val authToken: String = "",
) {
    fun tokenHint(): String {
        // Tokens of eight characters or fewer come back whole; a 20-character token yields its
        // first six, then "...", then its last six.
        if (authToken.length <= 8) return authToken
        return authToken.take(6) + "..." + authToken.takeLast(6)
    }

    fun baseUrl(advertisedHost: String): String = "http://$advertisedHost:$port"

    companion object {
        const val DEFAULT_BIND_HOST = "0.0.0.0"
        const val DEFAULT_PORT = 8787
    }
}
