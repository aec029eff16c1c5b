package us.evnovik.lisa.endpoint.app.brain

/** One scored candidate from a workspace search. */
data class WorkspaceSearchHit(
    val path: String,
    val name: String,
    val score: Int,
    val size: Long?,
)
