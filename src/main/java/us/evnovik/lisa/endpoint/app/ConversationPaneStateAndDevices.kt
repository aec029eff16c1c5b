/*
 * Keeps a conversation pane's state in Compose state holders, reached through small get/set
 * helpers, and fills the device part of that state from a GatewayClient. refreshManagedDevices
 * replaces the managed device list and, when no target is chosen yet, picks one by default.
 * refreshSelectedDeviceDetail loads detail for the chosen target. Both refreshers share the
 * selection and last-polled holders and launch their work in the given scope. The detail refresh
 * reads the selection when it is called, so it does not wait for a list refresh launched just
 * before it.
 */
package us.evnovik.lisa.endpoint.app

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import us.evnovik.lisa.endpoint.models.AdminDeviceDetail
import us.evnovik.lisa.endpoint.models.AdminDeviceSummary
import us.evnovik.lisa.endpoint.models.EndpointRuntimeSnapshot
import us.evnovik.lisa.endpoint.models.LisaConversationExchange
import us.evnovik.lisa.endpoint.storage.LisaSpeechInteractionConfig
import us.evnovik.lisa.endpoint.storage.LisaVoiceRoutingConfig
import us.evnovik.lisa.endpoint.sync.GatewayClient

/**
 * Each helper below only reads or writes the holder passed in, so callers own the holders; a write
 * to a Compose state holder is seen by any composition reading it.
 */
internal fun getMessage(message: MutableState<String>): String {
    return message.value
}

internal fun setMessage(message: MutableState<String>, value: String) {
    message.value = value
}

internal fun getLatestStatus(latestStatus: MutableState<String>): String {
    return latestStatus.value
}

internal fun setLatestStatus(latestStatus: MutableState<String>, value: String) {
    latestStatus.value = value
}

internal fun getActiveSessionId(activeSessionId: MutableState<String?>): String? {
    return activeSessionId.value
}

internal fun setActiveSessionId(activeSessionId: MutableState<String?>, value: String?) {
    activeSessionId.value = value
}

private fun getLatestPreview(latestPreview: MutableState<LisaConversationExchange?>): LisaConversationExchange? {
    return latestPreview.value
}

internal fun setLatestPreview(latestPreview: MutableState<LisaConversationExchange?>, exchange: LisaConversationExchange?) {
    latestPreview.value = exchange
}

internal fun getSelectedTargetDeviceId(selectedTargetDeviceId: MutableState<String?>): String? {
    return selectedTargetDeviceId.value
}

private fun setSelectedTargetDeviceId(selectedTargetDeviceId: MutableState<String?>, value: String?) {
    selectedTargetDeviceId.value = value
}

internal fun getVoiceRoutingConfig(voiceRoutingConfig: MutableState<LisaVoiceRoutingConfig>): LisaVoiceRoutingConfig {
    return voiceRoutingConfig.value
}

internal fun setVoiceRoutingConfig(voiceRoutingConfig: MutableState<LisaVoiceRoutingConfig>, config: LisaVoiceRoutingConfig) {
    voiceRoutingConfig.value = config
}

internal fun getSpeechInteractionConfig(speechInteractionConfig: MutableState<LisaSpeechInteractionConfig>): LisaSpeechInteractionConfig {
    return speechInteractionConfig.value
}

internal fun setSpeechInteractionConfig(speechInteractionConfig: MutableState<LisaSpeechInteractionConfig>, config: LisaSpeechInteractionConfig) {
    speechInteractionConfig.value = config
}

internal fun getSelectedVoiceRole(selectedVoiceRole: MutableState<LisaSpeechRole>): LisaSpeechRole {
    return selectedVoiceRole.value
}

private fun setSelectedVoiceRole(selectedVoiceRole: MutableState<LisaSpeechRole>, role: LisaSpeechRole) {
    selectedVoiceRole.value = role
}

/**
 * Pitch and rate use MutableFloatState, so they are read through floatValue, which holds a
 * primitive Float rather than a boxed value.
 */
internal fun getCustomPitch(customPitch: MutableFloatState): Float {
    return customPitch.floatValue
}

private fun setCustomPitch(customPitch: MutableFloatState, value: Float) {
    customPitch.floatValue = value
}

internal fun getCustomRate(customRate: MutableFloatState): Float {
    return customRate.floatValue
}

private fun setCustomRate(customRate: MutableFloatState, value: Float) {
    customRate.floatValue = value
}

private fun getSelectedDeviceDetail(selectedDeviceDetail: MutableState<AdminDeviceDetail?>): AdminDeviceDetail? {
    return selectedDeviceDetail.value
}

private fun setSelectedDeviceDetail(selectedDeviceDetail: MutableState<AdminDeviceDetail?>, detail: AdminDeviceDetail?) {
    selectedDeviceDetail.value = detail
}

private fun getLastPolledAt(lastPolledAt: MutableState<String?>): String? {
    return lastPolledAt.value
}

private fun setLastPolledAt(lastPolledAt: MutableState<String?>, value: String?) {
    lastPolledAt.value = value
}

private fun getTimelineFilter(timelineFilter: MutableState<TimelineFilterOption>): TimelineFilterOption {
    return timelineFilter.value
}

private fun setTimelineFilter(timelineFilter: MutableState<TimelineFilterOption>, option: TimelineFilterOption) {
    timelineFilter.value = option
}

private fun getTimelineSort(timelineSort: MutableState<TimelineSortOption>): TimelineSortOption {
    return timelineSort.value
}

private fun setTimelineSort(timelineSort: MutableState<TimelineSortOption>, option: TimelineSortOption) {
    timelineSort.value = option
}

private fun getBusy(busy: MutableState<Boolean>): Boolean {
    return busy.value
}

internal fun setBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun getStatusStage(statusStage: MutableState<String>): String {
    return statusStage.value
}

internal fun setStatusStage(statusStage: MutableState<String>, value: String) {
    statusStage.value = value
}

internal fun getTtsReady(ttsReady: MutableState<Boolean>): Boolean {
    return ttsReady.value
}

private fun setTtsReady(ttsReady: MutableState<Boolean>, value: Boolean) {
    ttsReady.value = value
}

internal fun refreshManagedDevices(
    scope: CoroutineScope,
    gatewayClient: GatewayClient,
    managedDevices: SnapshotStateList<AdminDeviceSummary>,
    snapshot: EndpointRuntimeSnapshot,
    lastPolledAt: MutableState<String?>,
    selectedTargetDeviceId: MutableState<String?>
) {
    // The fetch runs in the caller's scope, and runCatching turns a thrown gateway error into the
    // onFailure branch instead of letting it escape the coroutine.
    scope.launch {
        runCatching { gatewayClient.listManagedDevices().devices }
            .onSuccess {
                // Clearing and then adding replaces the whole list with the reply, so an empty
                // reply leaves no devices listed.
                managedDevices.clear()
                managedDevices.addAll(it)
                // The poll time is taken from the local snapshot's lastUpdated, not from anything
                // in the gateway reply.
                setLastPolledAt(lastPolledAt, snapshot.lastUpdated)
                // An existing selection is kept even if the new list lacks it. For example, with
                // no selection and a reply of devices A and B, A is chosen; with an empty reply
                // the snapshot's deviceId is used, which may itself be null.
                if (getSelectedTargetDeviceId(selectedTargetDeviceId).isNullOrBlank()) {
                    setSelectedTargetDeviceId(
                        selectedTargetDeviceId,
                        it.firstOrNull()?.deviceId ?: snapshot.deviceId
                    )
                }
            }
            .onFailure {
                // Without a gateway answer, show at least this endpoint built from the local snapshot.
                val fallbackDeviceId = snapshot.deviceId
                // The fallback is added only when the list is empty, so devices from an earlier
                // successful poll stay in place after a failure. Nothing is added when the
                // snapshot has no device id. Neither the poll time nor the selection changes on
                // this path.
                if (managedDevices.isEmpty() && !fallbackDeviceId.isNullOrBlank()) {
                    // The arguments are built from the snapshot, with "active" used when
                    // lastUpdated is null, "pending" used when localPolicyVersion is null, and an
                    // empty list as the last argument.
                    managedDevices.add(
                        AdminDeviceSummary(
                            fallbackDeviceId,
                            "the-curator",
                            snapshot.lastUpdated ?: "active",
                            snapshot.trustState,
                            snapshot.localPolicyVersion ?: "pending",
                            snapshot.lastSyncAt,
                            snapshot.riskScore,
                            emptyList(),
                        )
                    )
                }
            }
    }
}

internal fun refreshSelectedDeviceDetail(
    scope: CoroutineScope,
    selectedTargetDeviceId: MutableState<String?>,
    selectedDeviceDetail: MutableState<AdminDeviceDetail?>,
    gatewayClient: GatewayClient,
    snapshot: EndpointRuntimeSnapshot,
    lastPolledAt: MutableState<String?>
) {
    // The target is captured once, before launching, so the later check can tell whether the
    // selection has changed while the request was in flight.
    val targetDeviceId = getSelectedTargetDeviceId(selectedTargetDeviceId)
    // A blank selection or the ALL_MANAGED_ENDPOINTS value has no single device to load, so the
    // detail is cleared without any gateway call.
    if (targetDeviceId.isNullOrBlank() || targetDeviceId == ALL_MANAGED_ENDPOINTS) {
        setSelectedDeviceDetail(selectedDeviceDetail, null)
        return
    }
    scope.launch {
        runCatching { gatewayClient.getManagedDevice(targetDeviceId).device }
            // A reply that arrives after the selection moved on is dropped; the new selection's
            // own fetch fills the detail.
            .takeIf { getSelectedTargetDeviceId(selectedTargetDeviceId) == targetDeviceId }
            ?.onSuccess { detail ->
                setSelectedDeviceDetail(selectedDeviceDetail, detail)
                // As in the list refresh, a successful fetch stamps the poll time with the
                // snapshot's lastUpdated.
                setLastPolledAt(lastPolledAt, snapshot.lastUpdated)
            }
            ?.onFailure {
                // A failed fetch for the current target clears the detail instead of leaving
                // another device's detail shown.
                setSelectedDeviceDetail(selectedDeviceDetail, null)
            }
    }
}
