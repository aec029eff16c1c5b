/*
 * Builds the endpoint app's main dashboard: a scaffold with a top bar that shows the brain
 * connection status, a bottom bar of tabs, and the selected tab's screen between them.
 * EndpointDashboardScreen owns the shared state. One polling loop sets brainOnline. Another sets
 * isCurator and allowsCoding from the signed-in user, and the tab list is rebuilt from those
 * flags. A third effect moves the selection when the selected tab drops out of that list.
 * EndpointDashboardContent turns the selected id into a screen; for "control" it also builds a
 * gateway client and a second row of chip-selected views.
 */
package us.evnovik.lisa.endpoint.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import us.evnovik.lisa.endpoint.app.brain.BrainConfig
import us.evnovik.lisa.endpoint.app.brain.FriendTokenBootstrap
import us.evnovik.lisa.endpoint.app.brain.OwnerTokenStore
import us.evnovik.lisa.endpoint.app.brain.brainHealth
import us.evnovik.lisa.endpoint.app.brain.me
import us.evnovik.lisa.endpoint.app.ui.MotherLisaTheme
import us.evnovik.lisa.endpoint.app.ui.AlertAmber
import us.evnovik.lisa.endpoint.app.ui.AlertRedBright
import us.evnovik.lisa.endpoint.app.ui.Gold
import us.evnovik.lisa.endpoint.app.ui.GoldSubtle
import us.evnovik.lisa.endpoint.app.ui.NearBlack
import us.evnovik.lisa.endpoint.app.ui.StatusGreen
import us.evnovik.lisa.endpoint.app.ui.SurfaceBorder
import us.evnovik.lisa.endpoint.app.ui.SurfaceDark
import us.evnovik.lisa.endpoint.app.ui.TextSecondary
import us.evnovik.lisa.endpoint.models.EndpointRuntimeState
import us.evnovik.lisa.endpoint.storage.EndpointSessionStore
import us.evnovik.lisa.endpoint.storage.OwnerControlStore
import us.evnovik.lisa.endpoint.sync.GatewayClient

@Composable
internal fun EndpointDashboardScreen() {
    val context = LocalContext.current
    // Remembered per context, so one store outlives recompositions and is shared by both polling
    // loops and every tab screen.
    val tokenStore = remember(context) { OwnerTokenStore(context) }
    val friendChat = false

    // Saved across configuration changes with the tab, so rotation keeps a curator's Search or
    // Control tab; polling still corrects it.
    var isCurator by rememberSaveable { mutableStateOf(false) }
    var allowsCoding by remember { mutableStateOf(false) }
    var selectedTabId by rememberSaveable {
        mutableStateOf(if (friendChat) "chat" else "home")
    }
    // Null means no health check has finished yet, which the top bar shows as an amber
    // "Checking…".
    var brainOnline by remember { mutableStateOf<Boolean?>(null) }
    // Stays null unless the friend chat path fills it; while blank, the top bar's subtitle shows
    // the version and base URL instead.
    var friendLabel by remember { mutableStateOf<String?>(null) }

    // Rebuilt only when a key changes. Home, Chat and Live are always present; a curator also gets
    // Search and Control, so the bar shows three or five tabs.
    val tabs = remember(isCurator, allowsCoding) {
        buildList {
            add(DashTab("home", "Home", "⌂"))
            add(DashTab("chat", "Chat", "◎"))
            add(DashTab("live", "Live", "◉"))
            if (isCurator) {
                add(DashTab("search", "Search", "⌕"))
                add(DashTab("control", "Control", "◆"))
            }
        }
    }

    // Poll the brain's health endpoint for the connection indicator.
    LaunchedEffect(Unit) {
        // Runs until the screen leaves composition, which cancels the effect at the delay. A
        // thrown error or any status other than "ok" counts as offline.
        while (true) {
            runCatching { brainHealth(tokenStore.getBaseUrl()) }
                .onSuccess { brainOnline = it.status == "ok" }
                .onFailure { brainOnline = false }
            // The base URL is read again on each round, so a changed URL is used by the next
            // check, at most seven seconds later.
            delay(7_000)
        }
    }

    LaunchedEffect(friendChat) {
        if (friendChat) {
            // Bootstraps before the loop starts. The label prefers username, then displayName,
            // then an empty string, which the top bar treats like no label.
            val boot = FriendTokenBootstrap.bootstrap(context)
            friendLabel = boot.username ?: boot.displayName ?: ""
        }
        while (true) {
            val token = tokenStore.getToken()
            // Without a token, curator rights are dropped at once; this removes the Search and
            // Control tabs and can trigger the fallback effect below.
            if (token.isNullOrBlank()) {
                isCurator = false
                allowsCoding = false
            } else {
                // If the call fails, the previous isCurator and allowsCoding values are kept, so a
                // passing network error does not take tabs away.
                runCatching { me(tokenStore.getBaseUrl(), token) }
                    .onSuccess { me ->
                        isCurator = me.isCurator
                        allowsCoding = me.allowsCoding
                        // A blank default profile is skipped, so it never overwrites a saved
                        // profile.
                        if (me.defaultProfile.isNotBlank()) {
                            tokenStore.saveProfile(me.defaultProfile)
                        }
                        if (friendChat && me.username.isNotBlank()) {
                            friendLabel = me.username
                        }
                    }
            }
            // An eight-second gap between checks, so a change in rights shows up within about that
            // long.
            delay(8_000)
        }
    }

    // Fall back to the first tab when the selected one is no longer available.
    LaunchedEffect(tabs, selectedTabId) {
        // Example: a curator on Control loses the token; tabs shrink to home, chat and live,
        // "control" is not found, and the selection becomes "home". The "chat" default applies
        // only to an empty list.
        if (tabs.none { it.id == selectedTabId }) {
            selectedTabId = tabs.firstOrNull()?.id ?: "chat"
        }
    }

    MotherLisaTheme {
        Scaffold(
            containerColor = NearBlack,
            bottomBar = {
                LisaBottomNav(
                    tabs = tabs,
                    selectedTabId = selectedTabId,
                    onTabSelected = { selectedTabId = it },
                )
            },
        ) { innerPadding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
            ) {
                LisaTopBar(
                    brainOnline = brainOnline,
                    friendLabel = friendLabel,
                )
                EndpointDashboardContent(
                    selectedTabId = selectedTabId,
                    tokenStore = tokenStore,
                )
            }
        }
    }
}

@Composable
private fun LisaTopBar(
    brainOnline: Boolean?,
    friendLabel: String? = null,
) {
    // Maps the three states to text and, below, to a matching color, so the dot and label always
    // agree.
    val connLabel = when (brainOnline) {
        true -> "Online"
        false -> "Offline"
        null -> "Checking…"
    }
    val connColor = when (brainOnline) {
        true -> StatusGreen
        false -> AlertRedBright
        null -> AlertAmber
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(SurfaceDark)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the title column all the spare width, which pushes the status indicator
        // to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "MOTHER LISA",
                color = Gold,
                fontWeight = FontWeight.Bold,
                letterSpacing = 3.sp,
                style = MaterialTheme.typography.labelLarge,
            )
            // A non-blank friend label replaces the base URL with a "Signed in as" line; both
            // forms carry the version text.
            Text(
                text = if (!friendLabel.isNullOrBlank()) {
                    "Signed in as $friendLabel · v0.6.4"
                } else {
                    "v0.6.4 · ${BrainConfig.DEFAULT_BASE_URL}"
                },
                style = MaterialTheme.typography.labelSmall,
                color = TextSecondary,
            )
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A 10dp dot filled with the status color, ringed by the same color at 35% alpha.
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(connColor)
                    .border(1.dp, connColor.copy(alpha = 0.35f), CircleShape),
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = connLabel,
                color = connColor,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
    // Drawn after the Row in the caller's Column, so this 1dp line sits under the bar as a
    // divider.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(SurfaceBorder),
    )
}

@Composable
private fun LisaBottomNav(
    tabs: List<DashTab>,
    selectedTabId: String,
    onTabSelected: (String) -> Unit,
) {
    NavigationBar(
        containerColor = SurfaceDark,
        tonalElevation = 0.dp,
    ) {
        // The item is selected when its id matches. A click only reports the id upward; the parent
        // stores it and passes it back on recomposition.
        tabs.forEach { tab ->
            val selected = selectedTabId == tab.id
            NavigationBarItem(
                selected = selected,
                onClick = { onTabSelected(tab.id) },
                icon = { DashTabIcon(tab = tab, selected = selected) },
                label = { DashTabLabel(tab) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Gold,
                    selectedTextColor = Gold,
                    indicatorColor = GoldSubtle,
                    unselectedIconColor = TextSecondary,
                    unselectedTextColor = TextSecondary,
                ),
            )
        }
    }
}

/** The selected tab's screen. */
@Composable
internal fun EndpointDashboardContent(
    selectedTabId: String,
    tokenStore: OwnerTokenStore,
) {
    // An id with no branch renders nothing here; the parent's fallback effect replaces ids that
    // are not in the current tab list.
    when (selectedTabId) {
        "home" -> HomeScreen(tokenStore)
        "chat" -> ChatScreen(tokenStore)
        "live" -> LiveScreen(tokenStore)
        "search" -> SearchScreen(tokenStore)
        "control" -> {
            // The brain fleet controls and the endpoint views, one at a time; the endpoint views
            // read the runtime state the endpoint agent publishes.
            val context = LocalContext.current
            val sessionStore = remember(context) { EndpointSessionStore(context) }
            // The client is built once, from the gateway URL saved when this branch first
            // composed; a later change to the saved session is not picked up while it stays
            // remembered.
            val gatewayClient = remember(sessionStore) { GatewayClient(sessionStore.loadSession().gatewayUrl) }
            // Closes the client when the Control tab leaves composition or the client is replaced.
            DisposableEffect(gatewayClient) { onDispose { gatewayClient.close() } }
            // Collected as state, so each new runtime snapshot recomposes the views that read it.
            val snapshot by EndpointRuntimeState.observableState.collectAsState()
            // Saveable so the chosen view outlives rotation; it starts on the brain fleet.
            var controlView by rememberSaveable { mutableStateOf("fleet") }
            Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp), Arrangement.spacedBy(8.dp)) {
                // Each pair is a view id and its chip label; a chip shows as selected when its id
                // equals controlView, and a click sets it.
                listOf("fleet" to "Brain fleet", "runtime" to "Runtime", "agency" to "Agency", "conversation" to "Speak to LISA")
                    .forEach { (id, label) -> FilterChip(controlView == id, { controlView = id }, { Text(label) }) }
            }
            // Any id not matched above, including "conversation", falls through to the
            // conversation pane.
            when (controlView) {
                "fleet" -> ControlScreen(tokenStore)
                "runtime" -> RuntimeScreen(snapshot, runtimeControlActions(sessionStore))
                "agency" -> AgencyDashboardScreen(snapshot)
                else -> Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                    // The owner control store is remembered per context like the other stores. The
                    // pane sits in its own vertical scroll with 16dp padding.
                    ConversationPane(snapshot, remember(context) { OwnerControlStore(context) }, gatewayClient)
                }
            }
        }
    }
}

/** The tab's glyph, gold when selected. */
@Composable
private fun DashTabIcon(tab: DashTab, selected: Boolean) {
    // Gold when selected, secondary text color otherwise, at 20sp so the glyph reads as an icon.
    Text(
        text = tab.glyph,
        color = if (selected) Gold else TextSecondary,
        fontSize = 20.sp,
    )
}

@Composable
private fun DashTabLabel(tab: DashTab) {
    // The tab label in the small label style; its color comes from the item colors set in
    // LisaBottomNav.
    Text(
        text = tab.label,
        style = MaterialTheme.typography.labelSmall,
    )
}
