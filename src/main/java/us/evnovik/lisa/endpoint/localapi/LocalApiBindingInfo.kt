/*
 * Holds where the local API server is bound, advertised and reached.
 */
package us.evnovik.lisa.endpoint.localapi

data class LocalApiBindingInfo(
    val bindHost: String,
    val advertisedHost: String,
    val port: Int,
    val baseUrl: String
)
