package us.evnovik.lisa.endpoint.app.brain

/** One entry of a workspace tree listing as BrainClient.workspaceTree reads it. */
data class WorkspaceTreeItem(
    val path: String,
    val name: String,
    val kind: String,
    val hasChildren: Boolean,
    val size: Int?,
)
