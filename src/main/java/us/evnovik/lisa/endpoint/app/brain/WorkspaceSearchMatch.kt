package us.evnovik.lisa.endpoint.app.brain

/** One matching line of a workspace search as BrainClient.workspaceSearch reads it. */
data class WorkspaceSearchMatch(
    val path: String,
    val line: Int,
    val text: String,
)
