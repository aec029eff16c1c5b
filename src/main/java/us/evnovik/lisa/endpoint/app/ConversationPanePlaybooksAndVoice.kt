/*
 * Helpers for the conversation pane that change Compose snapshot state and report each outcome
 * through latestStatus. The playbook helpers replace the whole observable list with the list the
 * store returns after a load, upsert, delete or reset, so the UI shows exactly the store's result.
 * ensureSession runs on the caller's coroutine scope: it marks the pane busy, gets and verifies an
 * owner session through GatewayClient, saves the session id, loads history and managed devices,
 * then passes the id to onReady. The voice helpers write the custom profile, routing and
 * interaction settings both to in-memory state and to LisaVoiceProfileStore, and speakResponse
 * picks a profile for each speech role before speaking.
 */
package us.evnovik.lisa.endpoint.app

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import us.evnovik.lisa.endpoint.models.AdminDeviceSummary
import us.evnovik.lisa.endpoint.models.EndpointRuntimeSnapshot
import us.evnovik.lisa.endpoint.models.LisaConversationExchange
import us.evnovik.lisa.endpoint.storage.CreatorPlaybook
import us.evnovik.lisa.endpoint.storage.CreatorPlaybookStore
import us.evnovik.lisa.endpoint.storage.LisaSpeechInteractionConfig
import us.evnovik.lisa.endpoint.storage.LisaVoiceProfile
import us.evnovik.lisa.endpoint.storage.LisaVoiceProfileStore
import us.evnovik.lisa.endpoint.storage.LisaVoiceRoutingConfig
import us.evnovik.lisa.endpoint.storage.OwnerControlStore
import us.evnovik.lisa.endpoint.sync.GatewayClient

// Conversation pane helpers: creator playbooks, creator session start and verification,
// and voice profile and routing settings.

internal fun refreshPlaybooks(
    playbooks: SnapshotStateList<CreatorPlaybook>,
    playbookStore: CreatorPlaybookStore,
) {
    // Clearing first means the list ends up equal to the store's result rather than gaining
    // duplicate entries.
    playbooks.clear()
    playbooks.addAll(playbookStore.loadPlaybooks())
}

internal fun saveCurrentAsPlaybook(
    playbooks: SnapshotStateList<CreatorPlaybook>,
    playbookStore: CreatorPlaybookStore,
    message: MutableState<String>,
    latestStatus: MutableState<String>,
    selectedTargetDeviceId: MutableState<String?>,
) {
    // Trimming rejects a message that is only whitespace and keeps surrounding spaces out of the
    // stored directive and its title.
    val directive = getMessage(message).trim()
    if (directive.isBlank()) {
        setLatestStatus(latestStatus, "Directive text is required before saving a playbook")
        return
    }
    // Only the ALL_MANAGED_ENDPOINTS sentinel gives "fleet"; any other value gives "selected".
    val targetScope = if (getSelectedTargetDeviceId(selectedTargetDeviceId) == ALL_MANAGED_ENDPOINTS) "fleet" else "selected"
    // The first 32 characters of the directive serve as the playbook title.
    val playbook = CreatorPlaybook(
        UUID.randomUUID().toString(),
        directive.take(32),
        directive,
        targetScope,
        "custom",
    )
    // A directive of 10 characters becomes its own title, while one of 50 characters is cut to its
    // first 32 for the title and kept whole as the body.
    playbooks.clear()
    playbooks.addAll(playbookStore.upsertPlaybook(playbook))
    setLatestStatus(latestStatus, "Playbook saved")
}

internal fun ensureSession(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    statusStage: MutableState<String>,
    ownerControlStore: OwnerControlStore,
    gatewayClient: GatewayClient,
    exchanges: SnapshotStateList<LisaConversationExchange>,
    activeSessionId: MutableState<String?>,
    latestStatus: MutableState<String>,
    managedDevices: SnapshotStateList<AdminDeviceSummary>,
    snapshot: EndpointRuntimeSnapshot,
    lastPolledAt: MutableState<String?>,
    selectedTargetDeviceId: MutableState<String?>,
    onReady: (String) -> Unit,
) {
    // The function returns at once; everything below runs later in the coroutine, so callers must
    // rely on onReady rather than the return.
    scope.launch {
        setBusy(busy, true)
        setStatusStage(statusStage, "session")
        runCatching {
            val config = ownerControlStore.loadConfig()
            // Reuse the active session if there is one, otherwise start a new one.
            val currentSession = getActiveSessionId(activeSessionId)
                ?: gatewayClient.startOwnerSession(config.ownerId, config.sharedSecret, config.deviceLabel).sessionId
            // Verification with the step-up phrase runs for both reused and new sessions, and
            // later steps use the verified id, not currentSession.
            val verifiedSession = gatewayClient.verifyOwnerSession(currentSession, config.stepUpPhrase)
            // Persisting the verified id lets the store supply a session that can be reused later.
            ownerControlStore.saveActiveSessionId(verifiedSession.sessionId)
            setActiveSessionId(activeSessionId, verifiedSession.sessionId)
            setLatestStatus(latestStatus, "Creator session verified")
            val history = gatewayClient.getConversationHistory(verifiedSession.sessionId).exchanges
            // History replaces the current exchanges, so nothing from a previous session is left
            // in the list.
            exchanges.clear()
            exchanges.addAll(history)
            // This receives the same scope, so device refresh work is tied to the pane's lifetime.
            refreshManagedDevices(
                scope = scope,
                gatewayClient = gatewayClient,
                managedDevices = managedDevices,
                snapshot = snapshot,
                lastPolledAt = lastPolledAt,
                selectedTargetDeviceId = selectedTargetDeviceId,
            )
            // onReady is reached only if every earlier step returns normally; any exception skips
            // it and its message, or the fallback text, goes to latestStatus.
            onReady(verifiedSession.sessionId)
        }.onFailure { error ->
            setLatestStatus(latestStatus, error.message ?: "Failed to start creator session")
        }
        // These resets sit outside runCatching, so busy and the stage return to idle after both
        // success and failure.
        setBusy(busy, false)
        setStatusStage(statusStage, "idle")
    }
}

internal fun deletePlaybook(
    playbooks: SnapshotStateList<CreatorPlaybook>,
    playbookStore: CreatorPlaybookStore,
    latestStatus: MutableState<String>,
    playbook: CreatorPlaybook,
) {
    playbooks.clear()
    // The store deletes by playbookId, and its returned list becomes the visible one.
    playbooks.addAll(playbookStore.deletePlaybook(playbook.playbookId))
    setLatestStatus(latestStatus, "Playbook deleted")
}

internal fun resetPlaybooks(
    playbooks: SnapshotStateList<CreatorPlaybook>,
    playbookStore: CreatorPlaybookStore,
    latestStatus: MutableState<String>,
) {
    playbooks.clear()
    // resetToDefaults supplies the new list, which replaces any custom playbooks on screen.
    playbooks.addAll(playbookStore.resetToDefaults())
    setLatestStatus(latestStatus, "System playbooks restored")
}

internal fun saveCustomVoiceProfile(
    voiceProfileStore: LisaVoiceProfileStore,
    voiceProfiles: SnapshotStateList<LisaVoiceProfile>,
    customPitch: MutableFloatState,
    customRate: MutableFloatState,
    selectedVoiceRole: MutableState<LisaSpeechRole>,
    voiceRoutingConfig: MutableState<LisaVoiceRoutingConfig>,
    latestStatus: MutableState<String>,
) {
    voiceProfileStore.saveCustomProfile(
        pitch = getCustomPitch(customPitch),
        speechRate = getCustomRate(customRate),
    )
    // The list is reloaded so that it includes the custom profile just saved.
    voiceProfiles.clear()
    voiceProfiles.addAll(voiceProfileStore.loadProfiles())
    // Route the selected speech role to the freshly saved custom profile.
    val updatedRouting = when (getSelectedVoiceRole(selectedVoiceRole)) {
        // Only one field changes: for EXECUTION, executionProfileId becomes CUSTOM_PROFILE_ID
        // while the acknowledgement and long-form ids stay as they were.
        LisaSpeechRole.ACKNOWLEDGEMENT ->
            getVoiceRoutingConfig(voiceRoutingConfig).copy(acknowledgementProfileId = LisaVoiceProfileStore.CUSTOM_PROFILE_ID)
        LisaSpeechRole.EXECUTION ->
            getVoiceRoutingConfig(voiceRoutingConfig).copy(executionProfileId = LisaVoiceProfileStore.CUSTOM_PROFILE_ID)
        LisaSpeechRole.LONG_FORM ->
            getVoiceRoutingConfig(voiceRoutingConfig).copy(longFormProfileId = LisaVoiceProfileStore.CUSTOM_PROFILE_ID)
    }
    // State is updated before the store write, so the UI shows the new routing even while it is
    // being saved.
    setVoiceRoutingConfig(voiceRoutingConfig, updatedRouting)
    voiceProfileStore.saveRoutingConfig(updatedRouting)
    setLatestStatus(latestStatus, "Creator custom voice saved")
}

internal fun updateSpeechInteractionConfig(
    voiceProfileStore: LisaVoiceProfileStore,
    speechInteractionConfig: MutableState<LisaSpeechInteractionConfig>,
    latestStatus: MutableState<String>,
    config: LisaSpeechInteractionConfig,
) {
    // As with routing, the state changes first and is then saved, so the new settings appear in
    // the UI right away.
    setSpeechInteractionConfig(speechInteractionConfig, config)
    voiceProfileStore.saveSpeechInteractionConfig(config)
    setLatestStatus(latestStatus, "Voice interaction updated")
}

internal fun speakResponse(
    textToSpeech: TextToSpeech,
    voiceProfiles: SnapshotStateList<LisaVoiceProfile>,
    ttsReady: MutableState<Boolean>,
    latestStatus: MutableState<String>,
    voiceRoutingConfig: MutableState<LisaVoiceRoutingConfig>,
    text: String,
    utteranceId: String,
    successMessage: String,
    role: LisaSpeechRole,
    overrideProfile: LisaVoiceProfile? = null,
) {
    // Without this guard speak would go to an engine that has not finished starting; the method
    // returns without speaking.
    if (!getTtsReady(ttsReady)) {
        setLatestStatus(latestStatus, "Voice engine not ready")
        return
    }

    // An explicit overrideProfile wins; otherwise the routing config decides the profile for this
    // role.
    val resolvedProfile = overrideProfile
        ?: resolveVoiceProfile(getVoiceRoutingConfig(voiceRoutingConfig), voiceProfiles, role)
    applyLisaVoiceProfile(textToSpeech, resolvedProfile)
    // QUEUE_FLUSH drops whatever is playing or queued, so each response cuts off the previous one;
    // utteranceId identifies it in progress callbacks.
    textToSpeech.speak(
        text,
        TextToSpeech.QUEUE_FLUSH,
        null,
        utteranceId
    )
    // The success message is set as soon as speak is called, not when playback ends.
    setLatestStatus(latestStatus, successMessage)
}
