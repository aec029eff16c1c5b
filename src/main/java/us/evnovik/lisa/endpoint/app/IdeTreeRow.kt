package us.evnovik.lisa.endpoint.app

import us.evnovik.lisa.endpoint.app.brain.WorkspaceTreeEntry

/**
 * Pairs a workspace tree entry with its indent depth for flattened tree display.
 */
internal data class IdeTreeRow(
    val entry: WorkspaceTreeEntry,
    val indent: Int,
)
