/*
 * Three editor actions for a remote workspace, each launching a coroutine on the given scope that
 * calls the workspace API with the stored token and base URL and writes results into Compose state
 * holders. openFile loads a file into the editor state, saveFile writes the editor text back to
 * the current path, and toggleDir expands or collapses tree folders while caching their children.
 * Failures are reported through the status text plus a toast, and busy is cleared in finally.
 */
package us.evnovik.lisa.endpoint.app

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import us.evnovik.lisa.endpoint.app.brain.OwnerTokenStore
import us.evnovik.lisa.endpoint.app.brain.WorkspaceTreeEntry
import us.evnovik.lisa.endpoint.app.brain.workspaceFileGet
import us.evnovik.lisa.endpoint.app.brain.workspaceFilePut

internal fun openFile(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    tokenStore: OwnerTokenStore,
    context: Context,
    currentPath: MutableState<String>,
    editorContent: MutableState<String>,
    dirty: MutableState<Boolean>,
    path: String,
) {
    scope.launch {
        setBusy(busy, true)
        setStatus(status, "Opening $path…")
        try {
            val t = tokenOrNull(tokenStore, status, context)
            // Returning here still runs the finally block, so busy is reset even without a token.
            if (t == null) return@launch
            val b = tokenStore.baseUrl
            val r = workspaceFileGet(path, b, t)
            // The path from the response, not the requested one, becomes the current path that
            // saveFile later writes to.
            setCurrentPath(currentPath, r.path)
            setEditorContent(editorContent, r.content)
            // The editor now matches the server copy, so it starts clean.
            setDirty(dirty, false)
            setStatus(status, "Opened ${r.path}")
        } catch (e: Throwable) {
            setStatus(status, e.message ?: "Open failed")
            // The toast repeats whatever status text was just set.
            toast(context, statusOf(status))
        } finally {
            setBusy(busy, false)
        }
    }
}

// Collapses an expanded folder; otherwise loads its children once and expands it.
internal fun toggleDir(
    scope: CoroutineScope,
    expanded: SnapshotStateMap<String, Boolean>,
    busy: MutableState<Boolean>,
    childrenByDir: SnapshotStateMap<String, List<WorkspaceTreeEntry>>,
    tokenStore: OwnerTokenStore,
    status: MutableState<String>,
    context: Context,
    rootLabel: MutableState<String>,
    path: String,
) {
    scope.launch {
        // A folder with no entry in the map counts as collapsed.
        val isOpen = expanded[path] == true
        if (isOpen) {
            // Collapsing leaves the cached children in place, so expanding again needs no fetch.
            expanded[path] = false
            return@launch
        }
        setBusy(busy, true)
        try {
            if (!childrenByDir.containsKey(path)) {
                loadChildren(
                    tokenStore,
                    childrenByDir,
                    status,
                    context,
                    rootLabel,
                    path,
                )
            }
            expanded[path] = true
        } catch (e: Throwable) {
            setStatus(status, e.message ?: "Expand failed")
            toast(context, statusOf(status))
        } finally {
            setBusy(busy, false)
        }
    }
}

internal fun saveFile(
    scope: CoroutineScope,
    currentPath: MutableState<String>,
    context: Context,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    tokenStore: OwnerTokenStore,
    editorContent: MutableState<String>,
    dirty: MutableState<Boolean>,
) {
    // This check runs before launching, so with no file open busy and status are never touched.
    if (currentPathOf(currentPath).isBlank()) {
        toast(context, "No file open")
        return
    }
    scope.launch {
        setBusy(busy, true)
        setStatus(status, "Saving…")
        try {
            val t = tokenOrNull(tokenStore, status, context)
            if (t == null) return@launch
            val b = tokenStore.baseUrl
            // Path and content are read when the coroutine runs, not when save was requested.
            workspaceFilePut(currentPathOf(currentPath), editorContentOf(editorContent), b, t)
            // Dirty is cleared only after the PUT returns without throwing.
            setDirty(dirty, false)
            setStatus(status, "Saved ${currentPathOf(currentPath)}")
            toast(context, "Saved")
        } catch (e: Throwable) {
            setStatus(status, e.message ?: "Save failed")
            toast(context, statusOf(status))
        } finally {
            setBusy(busy, false)
        }
    }
}
