/*
 * Holds a verification result: the ok flag, a nullable session id, and owner id and error text
 * that default to null.
 */
package us.evnovik.lisa.endpoint.app.biosig

data class VerifyResponse(
    val ok:        Boolean,
    val sessionId: String?,
    val ownerId:   String? = null,
    val error:     String? = null,
)
