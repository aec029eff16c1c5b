package us.evnovik.lisa.endpoint.app

/**
 * Agency dashboard model.
 *
 * Exposes three areas in one model:
 *   1. Protection status
 *   2. Health score with sub-metrics and an optimization recommendation
 *   3. Activity feed
 */
internal data class AgencyDashboardModel(
    // 1. Protection status
    val protectionTitle: String,
    val protectionDetail: String,
    val protectionSeverity: String,
    val statusChips: List<Pair<String, Boolean>>,
    val threatBanner: AgencyThreatBanner?,

    // 2. Health score + optimization (sub-metrics + recommendation)
    val healthScore: Int,
    val healthHeadline: String,
    val healthSummary: String,
    val healthMetrics: List<Pair<String, String>>, // (metric, value)
    val optimizationHeadline: String,
    val optimizationSummary: String,
    val optimizationRecommendation: String,
    val optimizeButtonLabel: String,

    // 3. Activity feed
    val activityFeed: List<AgencyActivityEntry>,
)
