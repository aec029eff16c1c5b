/*
 * Carries a signed proximity token; ProximityChannel.signToken fills deviceSignature with
 * lowercase hex HMAC-SHA256 of "tokenId:nonce:issuedAt" and sets channel to "uwb" or "ble".
 */
package us.evnovik.lisa.endpoint.app.biosig

data class ProximityResponse(
    val tokenId: String,
    val nonce: String,
    val issuedAt: Long,
    val deviceSignature: String,
    val channel: String
)
