package us.evnovik.lisa.endpoint.app

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch
import us.evnovik.lisa.endpoint.models.AdminDeviceSummary
import us.evnovik.lisa.endpoint.models.EndpointRuntimeSnapshot
import us.evnovik.lisa.endpoint.models.LisaConversationExchange
import us.evnovik.lisa.endpoint.storage.CreatorPlaybook
import us.evnovik.lisa.endpoint.storage.LisaVoiceProfile
import us.evnovik.lisa.endpoint.storage.OwnerControlStore
import us.evnovik.lisa.endpoint.sync.GatewayClient

@Composable
fun ConversationPane(
    snapshot: EndpointRuntimeSnapshot,
    ownerControlStore: OwnerControlStore,
    gatewayClient: GatewayClient,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stored settings are read once, on first composition; later edits in the store do not reach
    // this pane until it leaves and re-enters composition.
    var speechInteractionConfig by remember { mutableStateOf(ownerControlStore.loadSpeechInteractionConfig()) }
    val voiceProfiles = remember { mutableStateListOf<LisaVoiceProfile>().apply { addAll(ownerControlStore.loadVoiceProfiles()) } }
    var ttsReady by remember { mutableStateOf(false) }
    // Keyed on context, so a new context builds a new engine and the DisposableEffect below shuts
    // down the old one.
    val textToSpeech = remember(context) {
        TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                // The init callback may arrive after composition, so speaking stays gated on this
                // flag until the engine reports SUCCESS; any other status leaves it false.
                ttsReady = true
            }
        }
    }
    DisposableEffect(textToSpeech) {
        onDispose {
            ttsReady = false
            textToSpeech.stop()
            // Stop comes before shutdown so speech still in progress ends first; afterwards the
            // engine must not be used again, which is why ttsReady is cleared just above.
            textToSpeech.shutdown()
        }
    }
    var voiceRoutingConfig by remember { mutableStateOf(ownerControlStore.loadVoiceRoutingConfig()) }
    var activeSessionId by remember { mutableStateOf(ownerControlStore.loadActiveConversationSessionId()) }
    val exchanges = remember { mutableStateListOf<LisaConversationExchange>().apply { addAll(ownerControlStore.loadConversationExchanges()) } }
    var latestPreview by remember { mutableStateOf<LisaConversationExchange?>(null) }
    var latestStatus by remember { mutableStateOf("LISA connector ready") }
    var busy by remember { mutableStateOf(false) }
    var statusStage by remember { mutableStateOf("connected") }
    var lastPolledAt by remember { mutableStateOf<String?>(null) }
    val managedDevices = remember { mutableStateListOf<AdminDeviceSummary>() }
    var selectedTargetDeviceId by remember { mutableStateOf(snapshot.deviceId) }
    var message by remember { mutableStateOf("") }

    fun previewDirective(text: String) {
        // Blank text is rejected before any session is ensured or a coroutine is launched.
        if (text.isBlank()) {
            latestStatus = "Directive text is required"
            return
        }
        ensureSession { sessionId ->
            scope.launch {
                val previewResult = previewDirectiveSession(
                    {
                        busy = it
                    },
                    { statusStage = it },
                    gatewayClient,
                    sessionId,
                    text,
                    selectedTargetDeviceId,
                    exchanges,
                    { latestPreview = it },
                    { latestStatus = it },
                    { message = "" },
                    speechInteractionConfig,
                    textToSpeech,
                    voiceProfiles,
                    ttsReady,
                    voiceRoutingConfig,
                )
                // previewDirectiveSession returns a deferred action, and the preview only runs
                // when it is invoked here inside the launched coroutine.
                previewResult()
            }
        }
    }

    fun runPlaybook(playbook: CreatorPlaybook) {
        // Fleet playbooks address every managed endpoint instead of the selected one.
        if (playbook.targetScope == "fleet") {
            // This replaces the selected target for later directives too, not just this playbook
            // run.
            selectedTargetDeviceId = "all-managed-endpoints"
        }
        latestStatus = "${playbook.name} prepared"
        previewDirective(playbook.directive)
    }

    fun executeLatestPreview() {
        // Copied to a local so the null check and the value handed to executePreviewSession cannot
        // diverge if latestPreview changes meanwhile.
        val preview = latestPreview
        if (preview == null) {
            latestStatus = "Nothing to execute yet"
            return
        }
        ensureSession { sessionId ->
            scope.launch {
                val executeResult = executePreviewSession(
                    {
                        busy = it
                    },
                    { statusStage = it },
                    gatewayClient,
                    sessionId,
                    preview,
                    exchanges,
                    { latestPreview = it },
                    { latestStatus = it },
                    speechInteractionConfig,
                    textToSpeech,
                    voiceProfiles,
                    ttsReady,
                    voiceRoutingConfig,
                )
                executeResult()
            }
        }
    }
}
