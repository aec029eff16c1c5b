package us.evnovik.lisa.endpoint.views

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import us.evnovik.lisa.endpoint.app.LisaSpeechRole
import us.evnovik.lisa.endpoint.app.RuntimeControlAction
import us.evnovik.lisa.endpoint.app.buildAgencyActivityFeed
import us.evnovik.lisa.endpoint.app.buildAgencyDashboardModel
import us.evnovik.lisa.endpoint.app.calculateDeviceHealthScore
import us.evnovik.lisa.endpoint.app.resolveVoiceProfile
import us.evnovik.lisa.endpoint.app.runtimeControlSnapshot
import us.evnovik.lisa.endpoint.models.EndpointRuntimeSnapshot
import us.evnovik.lisa.endpoint.storage.LisaVoiceProfile
import us.evnovik.lisa.endpoint.storage.LisaVoiceRoutingConfig
import us.evnovik.lisa.endpoint.storage.defaultLisaVoiceProfiles

/** The rules the endpoint views rest on: agency thresholds and score, voice routing, runtime controls. */
class EndpointViewsRulesTest {
    /**
     * The baseline: every readiness flag set, risk left at its default; it scores 100.
     */
    private val healthy = EndpointRuntimeSnapshot(
        serviceRunning = true, dbReady = true, policyLoaded = true, syncReady = true, enrolled = true,
    )

    @Test
    fun threatBannerThresholdsAndCauses() {
        // 80 is the first high risk score and 95 is already critical; 79 stays Protected with no
        // banner.
        assertNull(buildAgencyDashboardModel(healthy.copy(riskScore = 79)).threatBanner)
        assertEquals("Protected", buildAgencyDashboardModel(healthy.copy(riskScore = 79)).protectionTitle)
        val high = buildAgencyDashboardModel(healthy.copy(riskScore = 80))
        assertEquals("high", high.threatBanner!!.severity)
        assertEquals("Threat detected", high.protectionTitle)
        assertEquals("high", high.protectionSeverity)
        assertEquals("critical", buildAgencyDashboardModel(healthy.copy(riskScore = 95)).threatBanner!!.severity)
        // Quarantine is critical at any risk; an error's text wins over the quarantine reason.
        val quarantined = buildAgencyDashboardModel(healthy.copy(quarantineActive = true, enforcementReason = "policy-enforced-quarantine"))
        assertEquals("critical" to "policy-enforced-quarantine", quarantined.threatBanner!!.let { it.severity to it.detail })
        assertEquals("boom", buildAgencyDashboardModel(healthy.copy(quarantineActive = true, lastError = "boom")).threatBanner!!.detail)
        assertEquals("Protection is containing a threat. Keep the device online while VQ/LISA finishes review.", quarantined.optimizationRecommendation)
    }

    @Test
    fun healthScoreAndItsHeadlineBands() {
        assertEquals(100, calculateDeviceHealthScore(healthy))
        // 103 minus 40 / 4 = 93; with risk 0 the 103 is held to 100.
        assertEquals(93, calculateDeviceHealthScore(healthy.copy(riskScore = 40)))
        assertEquals(12, calculateDeviceHealthScore(EndpointRuntimeSnapshot(quarantineActive = true, actionsBlocked = true, lastError = "x", riskScore = 400)))
        // Bands at 85, 65 and 45: a healthy device loses a quarter point per risk point from 103.
        assertEquals("Phone health is strong", buildAgencyDashboardModel(healthy.copy(riskScore = 72)).healthHeadline)
        assertEquals("Phone health is stable", buildAgencyDashboardModel(healthy.copy(riskScore = 76)).healthHeadline)
        assertEquals("Phone health needs attention", buildAgencyDashboardModel(healthy.copy(lastError = "x", riskScore = 100)).healthHeadline)
        assertEquals("Phone health is degraded", buildAgencyDashboardModel(EndpointRuntimeSnapshot(lastError = "x", riskScore = 100)).healthHeadline)
    }

    @Test
    fun activityFeedOrderAndOptimizationState() {
        val busy = healthy.copy(riskScore = 90, pendingCommandCount = 2, localPolicyVersion = "2024.1", lastSyncAt = "t")
        // The feed's order is fixed: threat, protection, sync, optimization, policy, so index 3
        // below is the optimization row.
        assertEquals(
            listOf("Threat detected. Protection active.", "Protection active", "Last secure sync", "Optimization queued", "Policy version"),
            buildAgencyActivityFeed(busy).map { it.title },
        )
        assertEquals("Optimization queued", buildAgencyDashboardModel(busy).optimizationHeadline)
        val optimized = runtimeControlSnapshot(busy, RuntimeControlAction.OPTIMIZE_DEVICE)
        assertEquals("Optimization completed", buildAgencyActivityFeed(optimized)[3].title)
        assertEquals("Optimization active", buildAgencyDashboardModel(optimized).optimizationHeadline)
    }

    @Test
    fun runtimeControlsScheduleTheNextSync() {
        val now = Instant.parse("2026-01-01T12:00:00Z")
        val faulted = healthy.copy(syncReady = false, lastError = "gateway down")
        // A restart schedules the next sync five minutes out and clears the fault; a flush syncs
        // at once and leaves syncReady false.
        val restarted = runtimeControlSnapshot(faulted, RuntimeControlAction.RESTART_RUNTIME, now)
        assertEquals("2026-01-01T12:05:00Z", restarted.nextSyncAt)
        assertEquals(true to null, restarted.syncReady to restarted.lastError)
        val flushed = runtimeControlSnapshot(faulted, RuntimeControlAction.FLUSH_SYNC, now)
        assertEquals("2026-01-01T12:00:00Z", flushed.nextSyncAt)
        assertEquals(false, flushed.syncReady)
        assertEquals("rollback-requested", runtimeControlSnapshot(healthy, RuntimeControlAction.REQUEST_ROLLBACK, now).upgradeState)
    }

    @Test
    fun voiceRoutingPicksTheRoutedProfileAndFallsBackToTheFirst() {
        val profiles = defaultLisaVoiceProfiles() + LisaVoiceProfile("creator-custom", "Creator Custom", "", 1.2f, 0.7f, "en-US")
        // Roles in order: acknowledgement, execution, long form; "gone" names no profile, so long
        // form falls back to the first default, velvet.
        val routing = LisaVoiceRoutingConfig("clarity", "creator-custom", "gone")
        assertEquals("clarity", resolveVoiceProfile(routing, profiles, LisaSpeechRole.ACKNOWLEDGEMENT).profileId)
        assertEquals("creator-custom", resolveVoiceProfile(routing, profiles, LisaSpeechRole.EXECUTION).profileId)
        assertEquals("velvet", resolveVoiceProfile(routing, profiles, LisaSpeechRole.LONG_FORM).profileId)
    }
}
