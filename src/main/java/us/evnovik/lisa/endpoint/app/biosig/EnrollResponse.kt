/*
 * Immutable result; sessionId must be passed even when null, while error and reason default to
 * null.
 */
package us.evnovik.lisa.endpoint.app.biosig

data class EnrollResponse(
    val ok: Boolean,
    val enrolled: Boolean,
    val sessionId: String?,
    val error: String? = null,
    val reason: String? = null
)
