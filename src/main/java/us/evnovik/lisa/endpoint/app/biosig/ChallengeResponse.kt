/*
 * Immutable challenge record; the fields after mode are optional and default to false or null.
 */
package us.evnovik.lisa.endpoint.app.biosig

data class ChallengeResponse(
    val phraseId: String,
    val phrase: String,
    val expiresAt: Long,
    val livenessDirection: String,
    val mode: String,
    val enrolled: Boolean = false,
    val redirect: String? = null,
    val error: String? = null
)
