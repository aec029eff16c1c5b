/*
 * Serializable request body carrying a session id and message; a null targetDeviceId is omitted
 * from encoded output.
 */
package us.evnovik.lisa.endpoint.models

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

@Serializable
data class LisaConversationSendPayload(
    val sessionId: String,
    val message: String,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val targetDeviceId: String? = null,
)
