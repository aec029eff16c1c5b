/*
 * Builds the creator conversation screen, where a directive is typed or spoken, previewed as an
 * interpreted exchange, then executed against one managed endpoint or the whole fleet. Every piece
 * of state lives in remembered Compose state. The State objects themselves are handed to top-level
 * helpers so those helpers can write results back, while the delegated vars serve local reads and
 * writes. Preview and execute first go through ensureSession, which supplies a session id to a
 * callback that launches the helper in the pane's coroutine scope. A polling effect keeps devices,
 * device detail and session history current. The pane also owns a TextToSpeech engine whose
 * readiness flag gates all speech.
 */
package us.evnovik.lisa.endpoint.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale
import us.evnovik.lisa.endpoint.models.AdminDeviceDetail
import us.evnovik.lisa.endpoint.models.AdminDeviceSummary
import us.evnovik.lisa.endpoint.models.EndpointRuntimeSnapshot
import us.evnovik.lisa.endpoint.models.LisaConversationExchange
import us.evnovik.lisa.endpoint.storage.CreatorPlaybook
import us.evnovik.lisa.endpoint.storage.CreatorPlaybookStore
import us.evnovik.lisa.endpoint.storage.LisaSpeechInteractionConfig
import us.evnovik.lisa.endpoint.storage.LisaVoiceProfile
import us.evnovik.lisa.endpoint.storage.LisaVoiceProfileStore
import us.evnovik.lisa.endpoint.storage.OwnerControlStore
import us.evnovik.lisa.endpoint.sync.GatewayClient

/**
 * Sentinel stored in selectedTargetDeviceId in place of a real device id when a fleet playbook
 * runs, so later previews address every managed endpoint.
 */
internal const val ALL_MANAGED_ENDPOINTS = "all-managed-endpoints"

/**
 * The snapshot's deviceId seeds the initial target, ownerControlStore supplies the starting
 * session id and is handed to ensureSession, and gatewayClient is shared by every network helper
 * and by the history poll.
 */
@Composable
fun ConversationPane(
    snapshot: EndpointRuntimeSnapshot,
    ownerControlStore: OwnerControlStore,
    gatewayClient: GatewayClient
) {
    // Coroutines launched from this scope by preview and execute are cancelled when the pane
    // leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Null when the context is not an Activity; the voice capture action then only reports a
    // status and never requests the microphone.
    val activity = context as? Activity
    // Replaced wholesale by each successful history poll, and also passed to the session and
    // preview helpers so they can append or reload exchanges.
    val exchanges = remember { mutableStateListOf<LisaConversationExchange>() }
    val managedDevices = remember { mutableStateListOf<AdminDeviceSummary>() }
    // Both stores are keyed on the context, so a new context yields new store instances.
    val playbookStore = remember(context) { CreatorPlaybookStore(context) }
    val voiceProfileStore = remember(context) { LisaVoiceProfileStore(context) }
    val playbooks = remember { mutableStateListOf<CreatorPlaybook>() }
    // Profiles are read synchronously once, on first composition, and are not reloaded by later
    // recompositions.
    val voiceProfiles = remember {
        mutableStateListOf<LisaVoiceProfile>().apply {
            addAll(voiceProfileStore.loadProfiles())
        }
    }
    // Each piece of state is kept both as a State object, which is passed to the helpers, and as a
    // delegated var for use inside this function.
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    val latestStatusState = remember { mutableStateOf("Creator session idle") }
    var latestStatus by latestStatusState
    // The starting session comes from the saved owner config. Because this value keys the polling
    // effect, any change restarts the poll loop against the new session.
    val activeSessionIdState = remember { mutableStateOf(ownerControlStore.loadConfig().activeSessionId) }
    var activeSessionId by activeSessionIdState
    val latestPreviewState = remember { mutableStateOf<LisaConversationExchange?>(null) }
    var latestPreview by latestPreviewState
    // The target defaults to this endpoint's own device id until the user picks another device or
    // a fleet playbook switches it to the sentinel.
    val selectedTargetDeviceIdState = remember { mutableStateOf(snapshot.deviceId) }
    var selectedTargetDeviceId by selectedTargetDeviceIdState
    val voiceRoutingConfigState = remember { mutableStateOf(voiceProfileStore.loadRoutingConfig()) }
    var voiceRoutingConfig by voiceRoutingConfigState
    val speechInteractionConfigState = remember { mutableStateOf(voiceProfileStore.loadSpeechInteractionConfig()) }
    var speechInteractionConfig by speechInteractionConfigState
    val selectedVoiceRoleState = remember { mutableStateOf(LisaSpeechRole.LONG_FORM) }
    var selectedVoiceRole by selectedVoiceRoleState
    // Pitch and rate fall back to 0.90 when no custom profile is saved. Each slider reads the
    // stored profile separately.
    val customPitchState = remember { mutableFloatStateOf(voiceProfileStore.loadCustomProfile()?.pitch ?: 0.90f) }
    var customPitch by customPitchState
    val customRateState = remember { mutableFloatStateOf(voiceProfileStore.loadCustomProfile()?.speechRate ?: 0.90f) }
    var customRate by customRateState
    val selectedDeviceDetailState = remember { mutableStateOf<AdminDeviceDetail?>(null) }
    var selectedDeviceDetail by selectedDeviceDetailState
    val lastPolledAtState = remember { mutableStateOf<String?>(null) }
    var lastPolledAt by lastPolledAtState
    // The filter and sort values are only read by the target card, so no helper needs their State
    // objects.
    var timelineFilter by remember { mutableStateOf(TimelineFilterOption.ALL) }
    var timelineSort by remember { mutableStateOf(TimelineSortOption.NEWEST) }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // The stage text is shown uppercased beside the spinner, and only while busy is true.
    val statusStageState = remember { mutableStateOf("idle") }
    var statusStage by statusStageState
    val ttsReadyState = remember { mutableStateOf(false) }
    var ttsReady by ttsReadyState
    // The engine is created once per context. Its init callback flips ttsReady, and every voice
    // call on textToSpeech is gated on that flag.
    val textToSpeech = remember(context) {
        TextToSpeech(context) { status ->
            ttsReady = status == TextToSpeech.SUCCESS
        }
    }

    // On dispose the readiness flag is cleared before the engine is stopped and shut down, so any
    // later speech call sees the engine as unavailable. Keying on the engine means a context
    // change disposes the old engine.
    DisposableEffect(textToSpeech) {
        onDispose {
            ttsReady = false
            textToSpeech.stop()
            textToSpeech.shutdown()
        }
    }

    // The pane's actions, handing its state to the helpers lifted to top level.
    fun refreshManagedDevices(): Unit = refreshManagedDevices(
        scope, gatewayClient, managedDevices, snapshot, lastPolledAtState, selectedTargetDeviceIdState
    )

    // Each wrapper's inner call resolves to the top-level helper because its argument list does
    // not match the zero- or one-argument local wrapper.
    fun refreshSelectedDeviceDetail(): Unit = refreshSelectedDeviceDetail(
        scope, selectedTargetDeviceIdState, selectedDeviceDetailState, gatewayClient, snapshot, lastPolledAtState
    )

    fun refreshPlaybooks(): Unit = refreshPlaybooks(playbooks, playbookStore)

    fun saveCurrentAsPlaybook(): Unit = saveCurrentAsPlaybook(
        playbooks, playbookStore, messageState, latestStatusState, selectedTargetDeviceIdState
    )

    fun deletePlaybook(playbook: CreatorPlaybook): Unit = deletePlaybook(playbooks, playbookStore, latestStatusState, playbook)

    fun resetPlaybooks(): Unit = resetPlaybooks(playbooks, playbookStore, latestStatusState)

    fun saveCustomVoiceProfile(): Unit = saveCustomVoiceProfile(
        voiceProfileStore, voiceProfiles, customPitchState, customRateState, selectedVoiceRoleState,
        voiceRoutingConfigState, latestStatusState
    )

    fun updateSpeechInteractionConfig(config: LisaSpeechInteractionConfig): Unit =
        updateSpeechInteractionConfig(voiceProfileStore, speechInteractionConfigState, latestStatusState, config)

    fun speakResponse(
        text: String,
        utteranceId: String,
        successMessage: String,
        role: LisaSpeechRole,
        overrideProfile: LisaVoiceProfile? = null,
    ): Unit = speakResponse(
        textToSpeech, voiceProfiles, ttsReadyState, latestStatusState, voiceRoutingConfigState,
        text, utteranceId, successMessage, role, overrideProfile
    )

    // Actions needing a server session pass their work as onReady. It receives the session id once
    // ensureSession has one, either existing or newly created.
    fun ensureSession(onReady: (String) -> Unit): Unit = ensureSession(
        scope, busyState, statusStageState, ownerControlStore, gatewayClient, exchanges, activeSessionIdState,
        latestStatusState, managedDevices, snapshot, lastPolledAtState, selectedTargetDeviceIdState, onReady
    )

    // The blank check runs before ensureSession, so empty input never opens a session or sets
    // busy.
    fun previewDirective(text: String) {
        if (text.isBlank()) {
            latestStatus = "Directive text is required"
            return
        }
        // The preview helper runs in a coroutine from the pane's scope. It reads the current
        // target through its State object, so a target changed just before the call is honoured.
        ensureSession { sessionId ->
            scope.launch {
                previewDirective(
                    busyState, statusStageState, gatewayClient, sessionId, text, selectedTargetDeviceIdState,
                    exchanges, latestPreviewState, latestStatusState, messageState, speechInteractionConfigState,
                    textToSpeech, voiceProfiles, ttsReadyState, voiceRoutingConfigState
                )
            }
        }
    }

    // Non-fleet playbooks keep whatever target is currently selected. The "prepared" status can be
    // overwritten at once by previewDirective, for example with "Directive text is required" when
    // the playbook's directive is blank.
    fun runPlaybook(playbook: CreatorPlaybook) {
        // Fleet playbooks address every managed endpoint instead of the selected one.
        if (playbook.targetScope == "fleet") {
            selectedTargetDeviceId = ALL_MANAGED_ENDPOINTS
        }
        latestStatus = "${playbook.name} prepared"
        previewDirective(playbook.directive)
    }

    fun executeLatestPreview() {
        // Copied to a local so the null check and the value handed to the execute helper cannot
        // diverge if latestPreview changes meanwhile.
        val preview = latestPreview
        if (preview == null) {
            latestStatus = "Nothing to execute yet"
            return
        }
        ensureSession { sessionId ->
            scope.launch {
                executeLatestPreview(
                    busyState, statusStageState, gatewayClient, sessionId, preview, exchanges, latestPreviewState,
                    latestStatusState, speechInteractionConfigState, textToSpeech, voiceProfiles, ttsReadyState,
                    voiceRoutingConfigState
                )
            }
        }
    }

    // Reapplies the long-form profile whenever the engine becomes ready or the routing config
    // changes. After a role's voice is picked at the voice lab callback below, this effect runs
    // again and leaves the engine on the long-form profile.
    LaunchedEffect(ttsReady, voiceRoutingConfig) {
        if (ttsReady) {
            applyLisaVoiceProfile(
                textToSpeech,
                resolveVoiceProfile(
                    voiceRoutingConfig,
                    voiceProfiles,
                    LisaSpeechRole.LONG_FORM
                )
            )
        }
    }

    // Only the recognizer's first alternative is used. A cancelled result, missing data or blank
    // text changes nothing, without a status message. Auto-preview depends on the speech
    // interaction config at the time the result arrives.
    val speechLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val spoken = result.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()
            if (!spoken.isNullOrBlank()) {
                message = spoken
                latestStatus = "Voice directive captured"
                if (speechInteractionConfig.autoPreviewAfterVoiceCapture) {
                    previewDirective(spoken)
                }
            }
        }
    }

    // The recognizer is started only after RECORD_AUDIO is granted, using the free-form model, a
    // US English language tag and a spoken prompt.
    val audioPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.US.toLanguageTag())
                putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak your creator directive for LISA")
            }
            speechLauncher.launch(intent)
        } else {
            latestStatus = "Microphone permission denied"
        }
    }

    // Pairs given to the composer card. Its callback below receives a directive and a summary,
    // sets the status to the summary and previews the directive.
    val quickDirectives = remember {
        listOf(
            "Refresh endpoint policy" to "Refresh policy and synchronize this endpoint",
            "Restart the endpoint runtime" to "Restart runtime services on the selected endpoint",
            "Upgrade this endpoint immediately" to "Upgrade or update the selected endpoint",
            "Quarantine this endpoint immediately" to "Force protective isolation on the selected endpoint"
        )
    }

    // Runs once per entry into composition: loads the device list and the stored playbooks.
    LaunchedEffect(Unit) {
        refreshManagedDevices()
        refreshPlaybooks()
    }

    // Fetches detail as soon as the target changes. The poll loop, keyed on the same id, restarts
    // and fetches it again on its first pass.
    LaunchedEffect(selectedTargetDeviceId) {
        refreshSelectedDeviceDetail()
    }

    // Poll devices, the selected device detail and the session history every ten seconds.
    LaunchedEffect(activeSessionId, selectedTargetDeviceId) {
        // The loop has no exit condition. It stops only when the effect is cancelled, because a
        // key changed or the pane left composition. Its first pass runs immediately, before any
        // delay.
        while (true) {
            refreshManagedDevices()
            refreshSelectedDeviceDetail()
            // An empty or blank session id counts as no session, so only devices and detail are
            // polled.
            val sessionId = activeSessionId?.takeIf(String::isNotBlank)
            if (sessionId != null) {
                // A failed history fetch leaves the current exchanges as they are and the loop
                // continues. On success the list is cleared and refilled so it matches the
                // server's result exactly.
                runCatching {
                    gatewayClient.getConversationHistory(sessionId, 12).exchanges
                }.onSuccess { history ->
                    exchanges.clear()
                    exchanges.addAll(history)
                }
            }
            // Ten seconds between passes, measured from the end of one pass to the start of the
            // next.
            delay(10_000)
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionTitle(
            "Speak to LISA",
            "Send creator directives, inspect the interpreted intent, and execute from the phone"
        )
        ElevatedCard(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(latestStatus, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                    // The spinner and stage label appear only while a helper has set busy.
                    if (busy) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                            Text(text = statusStage.uppercase(Locale.ROOT), style = MaterialTheme.typography.labelMedium)
                        }
                    }
                }
                // Picking a device writes selectedTargetDeviceId, which triggers the detail effect
                // and restarts the poll loop.
                TargetEndpointCard(
                    managedDevices,
                    selectedTargetDeviceId,
                    selectedDeviceDetail,
                    lastPolledAt,
                    timelineFilter,
                    timelineSort,
                    { selectedTargetDeviceId = it },
                    { refreshManagedDevices() },
                    { timelineFilter = it },
                    { timelineSort = it }
                )
                LisaVoiceLabCard(
                    voiceProfiles,
                    voiceRoutingConfig,
                    selectedVoiceRole,
                    customPitch,
                    customRate,
                    { selectedVoiceRole = it },
                    { profile ->
                        val updatedRouting = when (selectedVoiceRole) {
                            LisaSpeechRole.ACKNOWLEDGEMENT -> voiceRoutingConfig.copy(acknowledgementProfileId = profile.profileId)
                            LisaSpeechRole.EXECUTION -> voiceRoutingConfig.copy(executionProfileId = profile.profileId)
                            LisaSpeechRole.LONG_FORM -> voiceRoutingConfig.copy(longFormProfileId = profile.profileId)
                        }
                        voiceRoutingConfig = updatedRouting
                        voiceProfileStore.saveRoutingConfig(updatedRouting)
                        if (ttsReady) {
                            applyLisaVoiceProfile(textToSpeech, profile)
                        }
                        latestStatus = "${selectedVoiceRole.label} voice set to ${profile.name}"
                    },
                    {
                        // The utterance id comes from the role name, so EXECUTION gives
                        // "role-preview-execution".
                        speakResponse(
                            lisaVoiceSamplePhrase(selectedVoiceRole),
                            "role-preview-${selectedVoiceRole.name.lowercase(Locale.ROOT)}",
                            "Previewing ${selectedVoiceRole.label.lowercase(Locale.ROOT)} voice",
                            selectedVoiceRole
                        )
                    },
                    { customPitch = it },
                    { customRate = it },
                    { saveCustomVoiceProfile() },
                    {
                        // Builds an unsaved profile from the sliders' current pitch and rate and
                        // passes it as the override. This lets the custom voice be heard before
                        // saveCustomVoiceProfile stores it.
                        speakResponse(
                            lisaVoiceSamplePhrase(selectedVoiceRole),
                            "custom-preview-${selectedVoiceRole.name.lowercase(Locale.ROOT)}",
                            "Previewing creator custom voice",
                            selectedVoiceRole,
                            LisaVoiceProfile(
                                LisaVoiceProfileStore.CUSTOM_PROFILE_ID,
                                "Creator Custom",
                                "Creator-tuned preview profile",
                                customPitch,
                                customRate,
                                "en-US",
                                listOf("female", "woman", "natural", "journey")
                            )
                        )
                    }
                )
                LisaSpeechInteractionCard(
                    speechInteractionConfig,
                    { updateSpeechInteractionConfig(it) },
                    {
                        // Stopping halts the current utterance only. ttsReady stays true, so later
                        // speech still works.
                        textToSpeech.stop()
                        latestStatus = "Speech stopped"
                    }
                )
                DirectiveComposerCard(
                    message,
                    { message = it },
                    activity,
                    latestPreview,
                    {
                        // Voice capture needs an Activity; otherwise the permission launcher is
                        // never called.
                        if (activity == null) {
                            latestStatus = "Voice capture requires an activity context"
                        } else {
                            audioPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                        }
                    },
                    {
                        // The preview is copied to a local before the null check. Its
                        // conversationId becomes the utterance id.
                        val preview = latestPreview
                        if (preview == null) {
                            latestStatus = "Nothing to speak back yet"
                        } else {
                            speakResponse(
                                preview.responseText,
                                preview.conversationId,
                                "LISA response spoken aloud",
                                LisaSpeechRole.ACKNOWLEDGEMENT
                            )
                        }
                    },
                    { previewDirective(message) },
                    { executeLatestPreview() },
                    { saveCurrentAsPlaybook() },
                    quickDirectives,
                    { directive, summary ->
                        latestStatus = summary
                        previewDirective(directive)
                    },
                    playbooks,
                    { runPlaybook(it) },
                    { deletePlaybook(it) },
                    { resetPlaybooks() }
                )
            }
        }
        // The execution preview card is shown only while a preview exists, whether from a new
        // directive or from a history item.
        latestPreview?.let { preview ->
            ExecutionPreviewCard(
                preview,
                selectedTargetDeviceId,
                {
                    speakResponse(
                        it.responseText,
                        it.conversationId,
                        "Preview response spoken aloud",
                        LisaSpeechRole.ACKNOWLEDGEMENT
                    )
                }
            )
        }
        SectionTitle(
            "Conversation history",
            "Recent creator exchanges with interpreted intent and result"
        )
        ConversationHistorySection(
            exchanges,
            {
                // A history item becomes the latest preview, so the execute action afterwards runs
                // that past exchange. It is spoken automatically only when autoSpeakHistory is on.
                latestPreview = it
                latestStatus = "History item loaded into preview"
                if (speechInteractionConfig.autoSpeakHistory) {
                    speakResponse(
                        it.responseText,
                        it.conversationId,
                        "History response spoken aloud",
                        LisaSpeechRole.LONG_FORM
                    )
                }
            },
            {
                // An explicit speak request always speaks the item, whatever the autoSpeakHistory
                // setting.
                speakResponse(
                    it.responseText,
                    it.conversationId,
                    "History response spoken aloud",
                    LisaSpeechRole.LONG_FORM
                )
            }
        )
    }
}
