/*
 * Runs two workspace actions from Compose state: a text search, and writing each path-tagged code
 * fence from an assistant reply to the workspace. Both check their input before launching, so
 * empty input only produces a toast. Each coroutine then sets busy, gets a token through
 * tokenOrNull, does the network work and updates shared state. Errors are shown in status and a
 * toast, and busy is cleared afterwards whether the block succeeded, failed or had no token.
 */
package us.evnovik.lisa.endpoint.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import us.evnovik.lisa.endpoint.app.brain.OwnerTokenStore
import us.evnovik.lisa.endpoint.app.brain.WorkspaceTreeEntry
import us.evnovik.lisa.endpoint.app.brain.workspaceFilePut
import us.evnovik.lisa.endpoint.app.brain.searchWorkspace

internal fun runSearch(
    scope: CoroutineScope,
    searchQuery: MutableState<String>,
    context: Context,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    tokenStore: OwnerTokenStore,
    searchHits: MutableState<List<Pair<String, String>>>,
) {
    // The query is trimmed before the blank check, so a whitespace-only query only shows a toast.
    val q = readSearchQuery(searchQuery).trim()
    if (q.isBlank()) {
        toast(context, "Enter a search query")
        return
    }
    scope.launch {
        setBusy(busy, true)
        setStatus(status, "Searching…")
        runCatching {
            // Without a token the search is skipped, but busy is still cleared below.
            val token = tokenOrNull(tokenStore, status, context) ?: return@runCatching
            val r = withContext(Dispatchers.IO) { searchWorkspace(q, "", 30, tokenStore.baseUrl, token) }
            // Each hit pairs a path with a label that falls back to the path when the name is
            // blank, e.g. path "a/b.kt" with name "" gives ("a/b.kt", "a/b.kt").
            val hits = r.matches.map { m -> m.path to (m.name.ifBlank { m.path }) }
            setSearchHits(searchHits, hits)
            setStatus(
                status,
                if (hits.isEmpty()) "No hits for $q" else "${hits.size} hit(s)",
            )
        }.onFailure { t ->
            setStatus(status, t.message ?: "Search failed")
            // Reads back the status just set, so the toast shows the same failure message.
            toast(context, statusOf(status))
        }
        setBusy(busy, false)
    }
}

internal fun applyFixFromReply(
    lastAssistantReply: String,
    scope: CoroutineScope,
    context: Context,
    status: MutableState<String>,
    busy: MutableState<Boolean>,
    tokenStore: OwnerTokenStore,
    childrenByDir: SnapshotStateMap<String, List<WorkspaceTreeEntry>>,
    expanded: SnapshotStateMap<String, Boolean>,
    currentPath: MutableState<String>,
    editorContent: MutableState<String>,
    dirty: MutableState<Boolean>,
    rootLabel: MutableState<String>,
) {
    val blocks = parsePathFences(lastAssistantReply)
    if (blocks.isEmpty()) {
        toast(context, "No path-tagged fences in last reply")
        setStatus(status, "Apply: no path fences found")
        return
    }
    scope.launch {
        setBusy(busy, true)
        setStatus(status, "Applying ${blocks.size} file(s)…")
        var written = 0
        val changed = mutableListOf<String>()
        runCatching {
            // Without a token nothing is written, but busy is still cleared below.
            val token = tokenOrNull(tokenStore, status, context) ?: return@runCatching
            // Files are written one at a time in block order; a throwing write stops the loop,
            // leaving earlier files written and later ones skipped.
            for ((path, content) in blocks) {
                workspaceFilePut(path, content, tokenStore.baseUrl, token)
                written++
                changed.add(path)
            }
            if (changed.isNotEmpty()) {
                // Paths are added in block order, so the first changed path and the first block's
                // content belong to the same file; dirty is cleared because the editor now matches
                // what was written.
                setCurrentPath(currentPath, changed.first())
                setEditorContent(editorContent, blocks.first().second)
                setDirty(dirty, false)
            }
            // The cached tree is dropped and the root reloaded so new files appear, then the root
            // is marked expanded.
            childrenByDir.clear()
            loadChildren(tokenStore, childrenByDir, status, context, rootLabel, "")
            expanded[""] = true
            // For example, blocks for a.kt and b.kt give "Applied 2 file(s): a.kt, b.kt".
            setStatus(status, "Applied $written file(s): ${changed.joinToString(", ")}")
            toast(context, statusOf(status))
        }.onFailure { t ->
            setStatus(status, t.message ?: "Apply failed")
            toast(context, statusOf(status))
        }
        setBusy(busy, false)
    }
}
