/*
 * Renders a scrollable dashboard for one EndpointRuntimeSnapshot: a model is derived from the
 * snapshot, then each section composable becomes one lazy list item in a fixed order. The threat
 * section appears only when the model carries a threat banner. Only the diagnostics section also
 * receives the session store and the Android context.
 */
package us.evnovik.lisa.endpoint.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import us.evnovik.lisa.endpoint.models.EndpointRuntimeSnapshot
import us.evnovik.lisa.endpoint.storage.EndpointSessionStore

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AgencyDashboardScreen(snapshot: EndpointRuntimeSnapshot) {
    val context = LocalContext.current
    // The store is recreated only when the context changes, so recompositions reuse one instance.
    val sessionStore = remember(context) { EndpointSessionStore(context) }
    // buildAgencyDashboardModel runs again only when a snapshot that is not equal to the previous
    // one arrives.
    val dashboardModel = remember(snapshot) { buildAgencyDashboardModel(snapshot) }
    Scaffold(topBar = { TopAppBar(title = { Text("Lisa Endpoint Dashboard") }) }) { inner ->
        Column(modifier = Modifier.fillMaxSize().padding(inner)) {
            // The list-builder lambda is remembered with every value it captures as a key, so
            // LazyColumn gets the same content instance across recompositions until one of those
            // inputs changes.
            val content = remember<LazyListScope.() -> Unit>(dashboardModel, snapshot, sessionStore, context) {
                {
                    item { AgencyDashboardAgencySection(dashboardModel, snapshot) }
                    // With a null banner no item is added, and the performance section follows the
                    // agency section directly.
                    dashboardModel.threatBanner?.let { threatValue ->
                        item { AgencyDashboardThreatSection(threatValue) }
                    }
                    item { AgencyDashboardPerformanceSection(dashboardModel) }
                    item { AgencyDashboardObservabilitySection(dashboardModel) }
                    item { AgencyDashboardDiagnosticsSection(dashboardModel, sessionStore, context) }
                    item { AgencyDashboardCreditsSection(dashboardModel) }
                }
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = content,
            )
        }
    }
}
