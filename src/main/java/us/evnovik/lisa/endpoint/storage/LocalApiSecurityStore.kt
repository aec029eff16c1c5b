/*
 * Reads the local API's bind host, port, auth flags and auth token from private preferences. The
 * token is created and stored on the first call. Only the token is ever written here; the other
 * settings fall back to defaults when absent.
 */
package us.evnovik.lisa.endpoint.storage

import android.content.Context
import java.util.UUID
import us.evnovik.lisa.endpoint.models.LocalApiSecurityConfig

class LocalApiSecurityStore(context: Context) {
    private val preferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun loadOrCreateConfig(): LocalApiSecurityConfig {
        val existingToken = preferences.getString(KEY_AUTH_TOKEN, null)
        // The token is generated only when none is stored, so every later call returns the same
        // persisted value.
        val token = existingToken ?: generateAuthToken().also {
            preferences.edit().putString(KEY_AUTH_TOKEN, it).apply()
        }

        return LocalApiSecurityConfig(
            bindHost = preferences.getString(KEY_BIND_HOST, "0.0.0.0") ?: "0.0.0.0",
            port = preferences.getInt(KEY_PORT, LocalApiSecurityConfig.DEFAULT_PORT),
            authRequired = preferences.getBoolean(KEY_AUTH_REQUIRED, true),
            allowPrivateNetworkOnly = preferences.getBoolean(KEY_PRIVATE_NETWORK_ONLY, true),
            authToken = token
        )
    }

    /**
     * Each UUID string has 36 characters; removing its four hyphens leaves 32 hex digits, so the
     * token is 64 hex characters long.
     */
    private fun generateAuthToken(): String {
        return UUID.randomUUID().toString().replace("-", "") +
            UUID.randomUUID().toString().replace("-", "")
    }

    companion object {
        private const val PREFERENCES_NAME = "rnk_lisa_endpoint_local_api_security"
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_BIND_HOST = "bind_host"
        private const val KEY_PORT = "port"
        private const val KEY_AUTH_REQUIRED = "auth_required"
        private const val KEY_PRIVATE_NETWORK_ONLY = "private_network_only"
    }
}
