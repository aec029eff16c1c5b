/*
 * One workspace tree entry with its path, name, type, depth and nullable size.
 */
package us.evnovik.lisa.endpoint.app.brain

data class WorkspaceTreeEntry(
    val path: String,
    val name: String,
    val type: String,
    val depth: Int,
    val size: Long?,
)
