/*
 * Sends typed text to the gateway as a new conversation and puts the returned exchange at the top
 * of the shared history. Busy and the stage mark the call while it runs. On success, the exchange
 * becomes the latest preview and the status says whether approval is needed. The input message is
 * also cleared, and speakResponse reads the reply in the acknowledgement role when auto-speak for
 * previews is on. On failure, the error message or a fallback becomes the status; either way, busy
 * and the stage return to idle.
 */
package us.evnovik.lisa.endpoint.app

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import us.evnovik.lisa.endpoint.models.LisaConversationExchange
import us.evnovik.lisa.endpoint.storage.LisaSpeechInteractionConfig
import us.evnovik.lisa.endpoint.storage.LisaVoiceProfile
import us.evnovik.lisa.endpoint.storage.LisaVoiceRoutingConfig
import us.evnovik.lisa.endpoint.sync.GatewayClient

internal suspend fun previewDirective(
    busy: MutableState<Boolean>,
    statusStage: MutableState<String>,
    gatewayClient: GatewayClient,
    sessionId: String,
    text: String,
    selectedTargetDeviceId: MutableState<String?>,
    exchanges: SnapshotStateList<LisaConversationExchange>,
    latestPreview: MutableState<LisaConversationExchange?>,
    latestStatus: MutableState<String>,
    message: MutableState<String>,
    speechInteractionConfig: MutableState<LisaSpeechInteractionConfig>,
    textToSpeech: TextToSpeech,
    voiceProfiles: SnapshotStateList<LisaVoiceProfile>,
    ttsReady: MutableState<Boolean>,
    voiceRoutingConfig: MutableState<LisaVoiceRoutingConfig>,
) {
    busy.value = true
    statusStage.value = "preview"
    runCatching {
        // The text is trimmed before sending, and the target device is read once at call time and
        // passed as is, even when it is null.
        gatewayClient.sendConversation(
            sessionId = sessionId,
            message = text.trim(),
            targetDeviceId = selectedTargetDeviceId.value,
        ).exchange
    }.onSuccess { exchange ->
        latestPreview.value = exchange
        // Removing every entry with the same conversation id before inserting at index 0 keeps ids
        // unique and moves a repeat to the front. For example, with ids [b, a] and a returned, the
        // list becomes [a, b].
        exchanges.removeAll { current ->
            current.conversationId == exchange.conversationId
        }
        exchanges.add(0, exchange)
        latestStatus.value =
            if (exchange.requiresApproval) {
                "High-authority preview ready for approval"
            } else {
                "Intent preview ready"
            }
        // The input is cleared only on success, so a failed send keeps the typed text.
        message.value = ""
        if (
            speechInteractionConfig.value
                .autoSpeakPreviews
        ) {
            speakResponse(
                textToSpeech = textToSpeech,
                voiceProfiles = voiceProfiles,
                ttsReady = ttsReady,
                latestStatus = latestStatus,
                voiceRoutingConfig = voiceRoutingConfig,
                text = exchange.responseText,
                utteranceId = exchange.conversationId,
                successMessage = latestStatus.value,
                role = LisaSpeechRole.ACKNOWLEDGEMENT,
            )
        }
    }.onFailure { error ->
        latestStatus.value = error.message
            ?: "Failed to send conversation"
    }
    busy.value = false
    statusStage.value = "idle"
}
