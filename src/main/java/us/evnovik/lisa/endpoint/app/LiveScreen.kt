package us.evnovik.lisa.endpoint.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import us.evnovik.lisa.endpoint.app.brain.BrainClient
import us.evnovik.lisa.endpoint.app.brain.LiveHours
import us.evnovik.lisa.endpoint.app.brain.LivePeer
import us.evnovik.lisa.endpoint.app.brain.LivePrefs
import us.evnovik.lisa.endpoint.app.brain.LiveSession
import us.evnovik.lisa.endpoint.app.brain.OwnerTokenStore
import us.evnovik.lisa.endpoint.app.brain.brainLiveActiveSessions
import us.evnovik.lisa.endpoint.app.brain.liveGetHours
import us.evnovik.lisa.endpoint.app.brain.liveGetPrefs
import us.evnovik.lisa.endpoint.app.brain.livePresence
import us.evnovik.lisa.endpoint.app.brain.me
import us.evnovik.lisa.endpoint.app.ui.ConsoleAlertBanner
import us.evnovik.lisa.endpoint.app.ui.ConsoleCard
import us.evnovik.lisa.endpoint.app.ui.ConsoleCommandButton
import us.evnovik.lisa.endpoint.app.ui.ConsoleMetricRow
import us.evnovik.lisa.endpoint.app.ui.NearBlack
import us.evnovik.lisa.endpoint.app.ui.StatusGreen
import us.evnovik.lisa.endpoint.app.ui.TextPrimary
import us.evnovik.lisa.endpoint.app.ui.TextSecondary

/** The Live tab: LISA Live terms, video settings, the active session and the peers. */
@Composable
internal fun LiveScreen(tokenStore: OwnerTokenStore) {
    val scope = rememberCoroutineScope()
    val status = remember { mutableStateOf("") }
    val username = remember { mutableStateOf<String?>(null) }
    val isCurator = remember { mutableStateOf<Boolean?>(null) }
    val tosVersion = remember { mutableStateOf("") }
    val tosText = remember { mutableStateOf("") }
    val tosAccepted = remember { mutableStateOf(false) }
    val showTos = remember { mutableStateOf(false) }
    val prefs = remember { mutableStateOf<LivePrefs?>(null) }
    val hours = remember { mutableStateOf<LiveHours?>(null) }
    val peers = remember { mutableStateOf<List<LivePeer>>(emptyList()) }
    val session = remember { mutableStateOf<LiveSession?>(null) }
    val locked = remember { mutableStateOf(false) }
    val holding = remember { mutableStateOf(false) }

    // Runs on the composition's scope, so a reload is cancelled when the screen leaves. Repeated
    // Refresh taps can run overlapping reloads.
    fun reload() {
        scope.launch {
            // username.value is read at launch, so the name from the previous load is the hint.
            refreshLiveScreen(
                tokenStore, status, username.value, username, isCurator, tosVersion, tosText,
                tosAccepted, showTos, prefs, hours, peers, session, locked,
            )
        }
    }

    // Keyed on Unit, so the first load runs once per entry into composition and not on
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(NearBlack)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // loadLiveScreenState clears status after a full load, which hides the banner.
        if (status.value.isNotBlank()) ConsoleAlertBanner(status.value, severity = "info")
        // loadLiveScreenState sets showTos to the opposite of the server's accepted flag.
        if (showTos.value) {
            ConsoleCard(title = "LISA Live terms · v${tosVersion.value}") {
                Text(tosText.value, color = TextPrimary, style = MaterialTheme.typography.bodySmall)
                ConsoleCommandButton("Accept", "Accept terms v${tosVersion.value}", isPrimary = true, onClick = {
                    scope.launch {
                        acceptTos(
                            tokenStore, status, tosVersion, tosAccepted, showTos, username.value ?: "",
                            username, isCurator, tosText, prefs, hours, peers, session, locked,
                        )
                    }
                })
            }
        }
        ConsoleCard(title = "Video settings") {
            // The row is hidden until a name is known, and a null isCurator counts as not curator.
            username.value?.let { ConsoleMetricRow("Signed in", if (isCurator.value == true) "$it · curator" else it) }
            // Prefs are null until loaded, so both switches read off until then.
            LiveSwitchRow("Auto-accept", prefs.value?.autoAccept == true) { checked ->
                scope.launch { setAutoAccept(tokenStore, status, checked, prefs) }
            }
            LiveSwitchRow("Video opt-in", prefs.value?.videoOptIn == true) { checked ->
                scope.launch { setVideoOptIn(tokenStore, status, checked, prefs) }
            }
            hours.value?.let {
                // startMinute and endMinute are split by 60 into hours and minutes. For example,
                // 570 and 1020 print as "09:30–17:00" followed by tz.
                ConsoleMetricRow(
                    "Live hours",
                    "%02d:%02d–%02d:%02d %s".format(it.startMinute / 60, it.startMinute % 60, it.endMinute / 60, it.endMinute % 60, it.tz),
                )
            }
        }
        ConsoleCard(title = "Active session") {
            val s = session.value
            if (s == null) {
                Text("No active session", color = TextSecondary, style = MaterialTheme.typography.bodySmall)
            } else {
                ConsoleMetricRow("Session", "${s.initiator} → ${s.peer}")
                ConsoleMetricRow("State", s.state)
                ConsoleMetricRow("Mode", s.mode)
                // The label stays "Lock"; only the subtitle changes to "Locked" once locked is
                // set.
                ConsoleCommandButton("Lock", if (locked.value) "Locked" else "Keep the session locked live", onClick = {
                    scope.launch { lockLiveSession(tokenStore, status, session) }
                })
                ConsoleCommandButton("End", "End the session", onClick = {
                    scope.launch { endLiveSessionAndReset(tokenStore, status, session, locked, holding) }
                })
            }
        }
        ConsoleCard(title = "Peers") {
            if (peers.value.isEmpty()) {
                Text("No peers", color = TextSecondary, style = MaterialTheme.typography.bodySmall)
            }
            // Peers appear in the order presence returned them, with no sorting.
            peers.value.forEach { p ->
                ConsoleMetricRow(p.displayName, if (p.online) "Online" else "Offline", if (p.online) StatusGreen else TextSecondary)
            }
        }
        ConsoleCommandButton("Refresh", "Reload terms, settings, session and peers", onClick = { reload() })
    }
}

@Composable
private fun LiveSwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The row's toggleable takes the tap, so the whole row is the touch target. The Switch gets a
    // null callback so a tap is not handled twice.
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(value = checked, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), color = TextPrimary, style = MaterialTheme.typography.bodyMedium)
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * Reloads everything the live screen shows: the account from /me (meHint stands in for the name
 * when /me gives none), the ToS, prefs, hours, the peers from presence and the first active
 * session, which is locked when its mode is "locked".
 */
internal suspend fun loadLiveScreenState(
    tokenStore: OwnerTokenStore,
    status: MutableState<String>,
    meHint: String?,
    username: MutableState<String?>,
    isCurator: MutableState<Boolean?>,
    tosVersion: MutableState<String>,
    tosText: MutableState<String>,
    tosAccepted: MutableState<Boolean>,
    showTos: MutableState<Boolean>,
    prefs: MutableState<LivePrefs?>,
    hours: MutableState<LiveHours?>,
    peers: MutableState<List<LivePeer>>,
    session: MutableState<LiveSession?>,
    locked: MutableState<Boolean>,
) {
    // With no token this returns quietly, and every field keeps its previous value.
    val token = tokenOrNull(tokenStore, status) ?: return
    val base = tokenStore.baseUrl
    // The calls run one after another with no catch. If one throws, fields already written keep
    // their new values and later ones keep the old. Status is not cleared, and the exception
    // reaches the caller.
    val account = me(base, token)
    username.value = account.username.ifBlank { meHint }
    isCurator.value = account.isCurator
    val tos = BrainClient.liveTos(base, token)
    tosVersion.value = tos.version
    tosText.value = tos.text
    tosAccepted.setTosAccepted(tos.accepted)
    showTos.setShowTos(!tos.accepted)
    prefs.setPrefs(liveGetPrefs(base, token))
    hours.value = liveGetHours(base, token)
    peers.value = livePresence(base, token).peers
    // Only the first active session is shown, and an empty list clears the session.
    val active = brainLiveActiveSessions(base, token).firstOrNull()
    writeSession(session, active)
    // With no active session this is false.
    setLocked(locked, active?.mode == "locked")
    setStatus(status, "")
}

internal fun tosVersionValue(tosVersion: MutableState<String>): String = tosVersion.value

internal fun MutableState<Boolean>.setTosAccepted(value: Boolean) { this.value = value }

internal fun MutableState<Boolean>.setShowTos(value: Boolean) { this.value = value }

internal fun prefsValue(prefs: MutableState<LivePrefs?>): LivePrefs? = prefs.value

internal fun MutableState<LivePrefs?>.setPrefs(value: LivePrefs) { this.value = value }

internal fun readSession(session: MutableState<LiveSession?>): LiveSession? = session.value

internal fun writeSession(session: MutableState<LiveSession?>, value: LiveSession?) { session.value = value }

internal fun setLocked(locked: MutableState<Boolean>, value: Boolean) { locked.value = value }

internal fun setHolding(holding: MutableState<Boolean>, value: Boolean) { holding.value = value }
