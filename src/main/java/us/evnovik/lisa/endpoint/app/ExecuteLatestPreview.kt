/*
 * Asks the gateway to execute an already previewed conversation and folds the result back into
 * shared Compose state. Busy and the stage are set first. On success, the returned exchange
 * becomes the latest preview and replaces its matching history entry in place, and speakResponse
 * may read the reply in the execution role. A failure other than cancellation becomes the status
 * text, while cancellation is rethrown.
 */
package us.evnovik.lisa.endpoint.app

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CancellationException
import us.evnovik.lisa.endpoint.models.LisaConversationExchange
import us.evnovik.lisa.endpoint.storage.LisaSpeechInteractionConfig
import us.evnovik.lisa.endpoint.storage.LisaVoiceProfile
import us.evnovik.lisa.endpoint.storage.LisaVoiceRoutingConfig
import us.evnovik.lisa.endpoint.sync.GatewayClient

internal suspend fun executeLatestPreview(
    busy: MutableState<Boolean>,
    statusStage: MutableState<String>,
    gatewayClient: GatewayClient,
    sessionId: String,
    preview: LisaConversationExchange,
    exchanges: SnapshotStateList<LisaConversationExchange>,
    latestPreview: MutableState<LisaConversationExchange?>,
    latestStatus: MutableState<String>,
    speechInteractionConfig: MutableState<LisaSpeechInteractionConfig>,
    textToSpeech: TextToSpeech,
    voiceProfiles: SnapshotStateList<LisaVoiceProfile>,
    ttsReady: MutableState<Boolean>,
    voiceRoutingConfig: MutableState<LisaVoiceRoutingConfig>,
) {
    // Marks the screen busy before the network call. It is reset after both success and failure;
    // a cancelled call ends with the screen that launched it.
    busy.value = true
    statusStage.value = "execute"
    runCatching {
        gatewayClient.executeConversation(
            sessionId = sessionId,
            conversationId = preview.conversationId,
        )
    }.onSuccess { response ->
        latestPreview.value = response.exchange
        // A null execution summary falls back to a fixed message. Whichever status is chosen is
        // later handed to speakResponse as its success message.
        latestStatus.value = response.exchange.executionSummary
            ?: "Directive executed"

        val index = exchanges.indexOfFirst { exchange ->
            exchange.conversationId == response.exchange.conversationId
        }
        // If the conversation is no longer in the history, nothing is inserted, so only the latest
        // preview and status show the result.
        if (index >= 0) {
            exchanges[index] = response.exchange
        }
        if (
            speechInteractionConfig.value
                .autoSpeakExecutions
        ) {
            // This runs after the status is set, so the success message passed on is this call's
            // summary.
            speakResponse(
                textToSpeech = textToSpeech,
                voiceProfiles = voiceProfiles,
                ttsReady = ttsReady,
                latestStatus = latestStatus,
                voiceRoutingConfig = voiceRoutingConfig,
                text = response.exchange.responseText,
                utteranceId = response.exchange.conversationId,
                successMessage = latestStatus.value,
                role = LisaSpeechRole.EXECUTION,
            )
        }
    }.onFailure { error ->
        // Leaving the screen cancels the call: that is no failure to report.
        if (error is CancellationException) throw error
        latestStatus.value = error.message
            ?: "Execution failed"
    }
    busy.value = false
    statusStage.value = "idle"
}
