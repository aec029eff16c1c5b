/*
 * Builds the owner control screen: it saves an owner token, fetches fleet status cards, runs named
 * control actions and starts biosig enrollment. Each network call runs in a coroutine from
 * rememberCoroutineScope and writes its result back into local Compose state, which causes the
 * screen to redraw. The token lives in OwnerTokenStore and is read again on every call, so a newly
 * saved token takes effect at once. Actions that are destructive must first pass an
 * OwnerControlStore check, and actions listed in HOLD_ACTIONS only run after a held press in
 * HoldConfirmButton.
 */
package us.evnovik.lisa.endpoint.app

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import us.evnovik.lisa.endpoint.app.biosig.BiosigGateController
import us.evnovik.lisa.endpoint.app.brain.BrainConfig
import us.evnovik.lisa.endpoint.app.brain.BrainException
import us.evnovik.lisa.endpoint.app.brain.FleetCard
import us.evnovik.lisa.endpoint.app.brain.FleetSnapshot
import us.evnovik.lisa.endpoint.app.brain.OwnerTokenStore
import us.evnovik.lisa.endpoint.app.brain.brainControlAction
import us.evnovik.lisa.endpoint.app.brain.brainFleet
import us.evnovik.lisa.endpoint.app.ui.ConsoleCard
import us.evnovik.lisa.endpoint.app.ui.ConsoleCommandButton
import us.evnovik.lisa.endpoint.app.ui.ConsoleDivider
import us.evnovik.lisa.endpoint.app.ui.ConsoleMetricRow
import us.evnovik.lisa.endpoint.app.ui.ConsoleSectionLabel
import us.evnovik.lisa.endpoint.app.ui.AlertAmber
import us.evnovik.lisa.endpoint.app.ui.AlertRedBright
import us.evnovik.lisa.endpoint.app.ui.Gold
import us.evnovik.lisa.endpoint.app.ui.GoldSubtle
import us.evnovik.lisa.endpoint.app.ui.NearBlack
import us.evnovik.lisa.endpoint.app.ui.StatusGreen
import us.evnovik.lisa.endpoint.app.ui.SurfaceBorder
import us.evnovik.lisa.endpoint.app.ui.SurfaceCard
import us.evnovik.lisa.endpoint.app.ui.TextPrimary
import us.evnovik.lisa.endpoint.app.ui.TextSecondary
import us.evnovik.lisa.endpoint.models.OwnerRegistry
import us.evnovik.lisa.endpoint.storage.OwnerControlStore

/**
 * Exact action names that get a press-and-hold button instead of a single tap; any action name not
 * in this set, including unknown names sent by the server, runs on one tap.
 */
private val HOLD_ACTIONS = setOf(
    "coding-mode",
    "chat-heavy-mode",
    "restart-brain",
    "stop-qwen",
    "stop-ollama"
)

/**
 * Fallback action list, used when no fleet has loaded yet or when the fleet's allowlist is empty.
 */
private val DEFAULT_ACTIONS = listOf(
    "fleet-ping",
    "coding-mode",
    "chat-heavy-mode",
    "restart-brain",
    "start-qwen",
    "stop-qwen",
    "start-ollama",
    "stop-ollama"
)

@Composable
fun ControlScreen(tokenStore: OwnerTokenStore) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var fleet by remember { mutableStateOf<FleetSnapshot?>(null) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var actionStatus by remember { mutableStateOf<String?>(null) }
    // Set from the token only on the first composition and kept after that by remember, so the
    // token section below also checks the store directly.
    var showTokenPrompt by remember { mutableStateOf(tokenStore.token.isNullOrBlank()) }
    var tokenDraft by remember { mutableStateOf("") }
    var pendingHoldAction by remember { mutableStateOf<String?>(null) }

    // Skips the network when there is no token and shows an error instead. Otherwise one fetch
    // sets loading, replaces fleet on success, and on failure keeps the last fleet, so older cards
    // stay on screen under the error text.
    fun refreshFleet() {
        val token = tokenStore.token
        if (token.isNullOrBlank()) {
            showTokenPrompt = true
            error = "Owner token required for fleet"
            return
        }
        scope.launch {
            loading = true
            error = null
            runCatching {
                brainFleet(tokenStore.baseUrl, token)
            }.onSuccess {
                fleet = it
                error = null
            }.onFailure {
                error = it.message ?: "Fleet fetch failed"
                // Only an HTTP 401 from the Brain client brings back the paste field; other
                // failures leave the saved-token view as it is.
                if (it is BrainException && it.code == 401) {
                    showTokenPrompt = true
                }
            }
            // Cleared after either outcome, which lets the Refresh button start another fetch.
            loading = false
        }
    }

    // Runs one control action in three gates: it needs a token, it needs destroy permission when
    // the action is destructive, and then it calls the Brain action endpoint, refreshing the fleet
    // afterwards for some actions.
    fun runAction(action: String) {
        val token = tokenStore.token
        if (token.isNullOrBlank()) {
            showTokenPrompt = true
            return
        }
        // Destructive actions are refused unless the active owner may destroy.
        if (OwnerRegistry.isDestructiveAction(action)) {
            // The active owner comes from the biosig gate first and falls back to the stored
            // config. It is set on the store before canDestroyActive is asked, so the check
            // applies to that same owner; when refused, no request is sent.
            val control = OwnerControlStore(context)
            val active = BiosigGateController.activeOwnerId
                ?: control.loadConfig().ownerId
            control.setActiveOwner(active)
            if (!control.canDestroyActive()) {
                val msg = control.refuseDestroyMessage()
                actionStatus = msg
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                return
            }
        }
        scope.launch {
            // Shown right away, so the user sees feedback before the request returns.
            actionStatus = "Running $action…"
            runCatching {
                brainControlAction(action, tokenStore.baseUrl, token)
            }.onSuccess {
                // Uses the server's detail text when there is one, otherwise its status.
                actionStatus = "${it.action}: ${it.detail ?: it.status}"
                Toast.makeText(context, actionStatus, Toast.LENGTH_SHORT).show()
                // Decides which actions change fleet state enough to re-fetch it. For example
                // "coding-mode" matches on "mode" and "stop-qwen" on the "stop" prefix, while
                // "restart-brain" matches neither check and so does not refresh.
                if (action == "fleet-ping" || action.contains("mode") || action.startsWith("start") || action.startsWith("stop")) {
                    refreshFleet()
                }
            }.onFailure {
                actionStatus = it.message ?: "Action failed"
                Toast.makeText(context, actionStatus, Toast.LENGTH_LONG).show()
            }
        }
    }

    // Keyed on Unit, so it runs once when the screen enters composition; with no token it stays
    // silent rather than showing the token-required error.
    LaunchedEffect(Unit) {
        if (!tokenStore.token.isNullOrBlank()) {
            refreshFleet()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(NearBlack)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        ConsoleSectionLabel("Owner token")
        ConsoleCard("Token") {
            Text(
                "Paste Brain owner/curator token for Control APIs. " +
                    "Source: Brain tokens (manage_tokens).",
                color = TextSecondary,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(bottom = 8.dp)
            )
            // The paste field shows when it was asked for or when the store has no usable token.
            if (showTokenPrompt || tokenStore.token.isNullOrBlank()) {
                OutlinedTextField(
                    value = tokenDraft,
                    onValueChange = { tokenDraft = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = MaterialTheme.typography.bodySmall.copy(color = TextPrimary),
                    placeholder = { Text("Owner token") },
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Gold,
                        unfocusedBorderColor = SurfaceBorder,
                        focusedContainerColor = SurfaceCard,
                        unfocusedContainerColor = SurfaceCard,
                        cursorColor = Gold
                    )
                )
                Spacer(Modifier.height(8.dp))
                ConsoleCommandButton(
                    "Save token",
                    "Stored on device",
                    isPrimary = true,
                    { tokenStore.saveToken(tokenDraft)
                        showTokenPrompt = tokenStore.token.isNullOrBlank()
                        if (!showTokenPrompt) {
                            refreshFleet()
                        }
                    }
                )
            } else {
                ConsoleMetricRow("Token", "saved")
                ConsoleDivider()
                ConsoleCommandButton(
                    "Replace token",
                    "Show paste field",
                    isPrimary = false,
                    { showTokenPrompt = true }
                )
            }
        }

        ConsoleSectionLabel("Fleet")
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Label changes while a fetch runs; this is the only loading feedback once a fleet is
            // already shown.
            val label = if (loading) {
                "Refreshing…"
            } else {
                "Refresh fleet"
            }
            ConsoleCommandButton(
                label,
                "GET /control/fleet",
                isPrimary = true,
                {
                    // Stops the button from starting a second, overlapping fetch while one is
                    // still running.
                    if (!loading) {
                        refreshFleet()
                    }
                }
            )
        }

        // The spinner appears only on the first load; later refreshes keep showing the existing
        // cards.
        if (loading && fleet == null) {
            CircularProgressIndicator(
                color = Gold,
                strokeWidth = 2.dp,
                modifier = Modifier.padding(8.dp)
            )
        }
        error?.let {
            Text(it, color = AlertRedBright, style = MaterialTheme.typography.bodySmall)
        }

        fleet?.let { snap ->
            snap.cards.forEach { card ->
                FleetCardView(card)
            }
        }

        ConsoleSectionLabel("Actions")
        Text(
            "Hold-confirm required for coding-mode, chat-heavy-mode, restart-brain, stop-*.",
            color = TextSecondary,
            style = MaterialTheme.typography.labelSmall
        )
        actionStatus?.let {
            Text(it, color = AlertAmber, style = MaterialTheme.typography.labelSmall)
        }

        // Uses the server's allowlist when present; distinct() removes repeated names so two
        // buttons never run the same action.
        val actions = fleet?.actionsAllowlist?.takeIf { it.isNotEmpty() } ?: DEFAULT_ACTIONS
        actions.distinct().forEach { action ->
            if (action in HOLD_ACTIONS) {
                // The pendingHoldAction shared here highlights whichever hold button is being
                // pressed; pressing another one replaces it, and releasing any of them clears it
                // to null.
                HoldConfirmButton(
                    label = action,
                    subtitle = "Hold 1.2s to confirm",
                    active = pendingHoldAction == action,
                    onConfirm = { runAction(action) },
                    onHoldingChanged = { holding ->
                        pendingHoldAction = if (holding) action else null
                    }
                )
            } else {
                ConsoleCommandButton(action, "POST /control/action", isPrimary = false, { runAction(action) })
            }
            Spacer(Modifier.height(6.dp))
        }

        ConsoleSectionLabel("Biosig safety net")
        ConsoleCard("Status & re-enroll") {
            // Shows the first 12 characters of the session id followed by an ellipsis, so a
            // 32-character id shows 12 characters plus "…"; a shorter id still gets the ellipsis,
            // and null shows "none".
            val sid = BiosigGateController.sessionId?.take(12)?.plus("…") ?: "none"
            val oid = BiosigGateController.activeOwnerId ?: "—"
            Text(
                "Cold start requires FP → biosig enroll/verify before Home|Chat|Control. " +
                    "Daemon ${BrainConfig.DEFAULT_BIOSIG_DAEMON_URL}.",
                color = TextSecondary,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(bottom = 8.dp)
            )
            ConsoleMetricRow("Active owner", oid)
            ConsoleDivider()
            ConsoleMetricRow("Session", sid)
            Spacer(Modifier.height(8.dp))
            ConsoleCommandButton(
                "Re-enroll Corin",
                "Capture/store Layer-1 baseline",
                isPrimary = false,
                {
                    // Starts enrollment for a fixed owner id using this context; the toast is only
                    // feedback and does not wait for enrollment to finish.
                    BiosigGateController.beginCoOwnerEnrollment(context, "corin")
                    Toast.makeText(context, "Opening biosig enroll…", Toast.LENGTH_SHORT).show()
                }
            )
            Spacer(Modifier.height(8.dp))
            ConsoleCommandButton(
                "Enroll Mira (co-owner)",
                "Second household owner",
                isPrimary = false,
                {
                    BiosigGateController.beginCoOwnerEnrollment(context, "mira")
                    Toast.makeText(context, "Opening Mira enroll…", Toast.LENGTH_SHORT).show()
                }
            )
        }
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Colours the first line's value by the card's three-state ok flag (true green, false red, null
 * gold); later lines use plain text colour. Dividers go only between lines, so a card with 3 lines
 * gets 2 dividers.
 */
@Composable
private fun FleetCardView(card: FleetCard) {
    val accent = when (card.ok) {
        true -> StatusGreen
        false -> AlertRedBright
        null -> Gold
    }
    ConsoleCard(card.title) {
        card.lines.forEachIndexed { i, (key, value) ->
            ConsoleMetricRow(key, value, valueColor = if (i == 0) accent else TextPrimary)
            if (i < card.lines.lastIndex) ConsoleDivider()
        }
    }
}

/**
 * The effect is keyed on holding. A press sets holding to true and starts a 12×100 ms countdown;
 * releasing early sets it to false, which cancels the countdown and resets the progress. Only a
 * press that lasts the full 1.2 s reaches onConfirm.
 */
@Composable
private fun HoldConfirmButton(
    label: String,
    subtitle: String,
    active: Boolean,
    onConfirm: () -> Unit,
    onHoldingChanged: (Boolean) -> Unit
) {
    var progress by remember { mutableFloatStateOf(0f) }
    var holding by remember { mutableStateOf(false) }

    LaunchedEffect(holding) {
        if (!holding) {
            progress = 0f
            onHoldingChanged(false)
            return@LaunchedEffect
        }
        onHoldingChanged(true)
        // After step i, progress is (i+1)/12: 6 steps give 0.5, and the last step gives 1.0 just
        // before confirming.
        val steps = 12
        for (i in 0 until steps) {
            delay(100)
            progress = (i + 1) / steps.toFloat()
        }
        // After confirming it sets holding to false while the finger may still be down, so the
        // effect restarts and resets. Releasing afterwards changes nothing, so one press confirms
        // at most once.
        onConfirm()
        holding = false
        progress = 0f
        onHoldingChanged(false)
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                1.dp,
                if (active) AlertAmber else SurfaceBorder,
                RoundedCornerShape(8.dp)
            )
            .background(
                if (active) GoldSubtle else SurfaceCard,
                RoundedCornerShape(8.dp)
            )
            .pointerInput(label) {
                // Keyed on label, so the detector restarts if the label changes. tryAwaitRelease
                // suspends until the finger lifts or the gesture is cancelled, and either way
                // holding goes back to false.
                detectTapGestures(
                    onPress = {
                        holding = true
                        tryAwaitRelease()
                        holding = false
                    }
                )
            }
            .padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        Column {
            Text(
                label,
                color = if (active) AlertAmber else TextPrimary,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                subtitle,
                color = TextSecondary,
                style = MaterialTheme.typography.labelSmall
            )
            // The bar appears only while holding, and its width is the progress fraction of the
            // button width.
            if (progress > 0f) {
                Spacer(Modifier.height(6.dp))
                Box(
                    Modifier
                        .fillMaxWidth(progress)
                        .height(3.dp)
                        .background(AlertAmber, RoundedCornerShape(2.dp))
                )
            }
        }
    }
}
