package us.evnovik.lisa.endpoint.app.brain

/** One file returned by a workspace search, with its full content. */
data class WorkspaceSearchFile(
    val path: String,
    val content: String,
)
