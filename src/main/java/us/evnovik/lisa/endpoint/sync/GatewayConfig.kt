/*
 * Default gateway and primary endpoints, API key, and a 300,000 ms five-minute sync interval.
 */
package us.evnovik.lisa.endpoint.sync

object GatewayConfig {
    const val DEFAULT_BASE_URL = "http://192.168.1.31:8787"
    const val DEFAULT_LISA_PRIMARY_URL = "http://primary-host.example:9876"
    const val DEFAULT_LISA_API_KEY = ""
    const val DEFAULT_SYNC_INTERVAL_MS = 5 * 60 * 1000L
}
