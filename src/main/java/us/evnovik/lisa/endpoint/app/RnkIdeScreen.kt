/*
 * Builds a full-screen workspace editor with a header, a path label that has a copy menu, a search
 * bar and hit list, a directory tree, a monospace text editor, an action row and a status line.
 * All screen state is kept in remembered MutableState holders and two snapshot maps. These
 * holders, rather than their values, are passed to top-level helpers, so each helper reads the
 * current value when it runs and writes straight back into the screen. On first composition
 * refreshIdeRoot fetches the workspace root, clears the tree maps and loads the top level through
 * loadChildren, which stores each directory's sorted entries under its path. refreshIdeRoot sets
 * the busy flag and the status text around its work, and the spinner and status line display them.
 */
package us.evnovik.lisa.endpoint.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import us.evnovik.lisa.endpoint.app.brain.OwnerTokenStore
import us.evnovik.lisa.endpoint.app.brain.WorkspaceTreeEntry
import us.evnovik.lisa.endpoint.app.brain.fetchWorkspaceRoot
import us.evnovik.lisa.endpoint.app.brain.fetchWorkspaceTree
import us.evnovik.lisa.endpoint.app.ui.Gold
import us.evnovik.lisa.endpoint.app.ui.NearBlack
import us.evnovik.lisa.endpoint.app.ui.SurfaceBorder
import us.evnovik.lisa.endpoint.app.ui.SurfaceCard
import us.evnovik.lisa.endpoint.app.ui.SurfaceDark
import us.evnovik.lisa.endpoint.app.ui.TextPrimary
import us.evnovik.lisa.endpoint.app.ui.TextSecondary

/**
 * Renders the IDE. lastAssistantReply is used only to enable and feed APPLY FIX, and onSendToLisa
 * is handed to sendToLisaClick from the SEND TO LISA chip.
 */
@Composable
fun RnkIdeScreen(
    tokenStore: OwnerTokenStore,
    lastAssistantReply: String,
    onClose: () -> Unit,
    onSendToLisa: (String, String) -> Unit,
) {
    // The scope is tied to this composable, so coroutines the helpers launch in it are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // True only when rendered by the layout inspection tool; it seeds the path, content, dirty
    // flag and tree so a preview shows a filled screen with no network calls.
    val previewMode = LocalInspectionMode.current
    // Each value is kept both as a holder and as a delegated read: helpers receive the holder,
    // while the layout reads through the delegate.
    val rootLabelState = remember { mutableStateOf("") }
    val rootLabel by rootLabelState
    val statusState = remember { mutableStateOf("Configure owner token, then refresh workspace") }
    val status by statusState
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    val searchQueryState = remember { mutableStateOf("") }
    var searchQuery by searchQueryState
    // Search results as pairs of path and hit text, written by runSearch through this holder.
    val searchHitsState = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    val searchHits by searchHitsState
    val currentPathState = remember { mutableStateOf(if (previewMode) "src/README.md" else "") }
    val currentPath by currentPathState
    val editorContentState = remember { mutableStateOf(if (previewMode) "# preview\n" else "") }
    var editorContent by editorContentState
    // Starts true in preview, so the preview path label shows the trailing " *".
    val dirtyState = remember { mutableStateOf(previewMode) }
    var dirty by dirtyState
    // Whether the editor's overflow menu is open.
    var showEditorMenu by remember { mutableStateOf(false) }
    // Both maps are snapshot-state maps, so writes from the helper functions trigger recomposition
    // and a rebuild of treeRows. In preview mode, seed a sample tree so the layout can be inspected.
    val childrenByDir = remember {
        // Keys are directory paths, and the workspace root is the empty string; each value is the
        // list of that directory's direct children.
        mutableStateMapOf<String, List<WorkspaceTreeEntry>>().apply {
            if (previewMode) {
                put(
                    "",
                    listOf(
                        WorkspaceTreeEntry(path = "src", name = "src", type = "dir", depth = 0, size = null),
                        WorkspaceTreeEntry(path = "build.gradle.kts", name = "build.gradle.kts", type = "file", depth = 0, size = null),
                    ),
                )
                put(
                    "src",
                    listOf(
                        WorkspaceTreeEntry(path = "src/app", name = "app", type = "dir", depth = 1, size = null),
                        WorkspaceTreeEntry(path = "src/README.md", name = "README.md", type = "file", depth = 1, size = null),
                    ),
                )
                put("src/app", listOf(WorkspaceTreeEntry(path = "src/app/main.kt", name = "main.kt", type = "file", depth = 2, size = null)))
            }
        }
    }
    // A directory's children are listed only while its path maps to true here; the root "" is set
    // back to true after each refresh.
    val expanded = remember {
        mutableStateMapOf<String, Boolean>().apply {
            if (previewMode) {
                put("", true)
                put("src", true)
            }
        }
    }

    // The helper receives the screen's states themselves, so it reads them as they are when it
    // runs and its writes reach the screen directly.
    fun refreshRoot() {
        refreshIdeRoot(scope, busyState, statusState, tokenStore, childrenByDir, expanded, context, rootLabelState)
    }

    // Keyed on Unit, so the first load runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { refreshRoot() }

    // Rebuilt on every recomposition from the two maps, so any write to them shows up in the tree
    // list.
    val treeRows = buildTreeRows(childrenByDir, expanded)

    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(NearBlack),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().background(SurfaceDark).padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("RNK IDE", color = Gold, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            IdeChip("CLOSE", active = false, onClick = onClose)
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(SurfaceBorder))
        Box(Modifier.fillMaxWidth().background(SurfaceDark), contentAlignment = Alignment.TopStart) {
            val pathLabel =
                when {
                    // The open file wins, with " *" when there are unsaved edits, then the root
                    // label, then a fixed fallback; for example path "src/README.md" with dirty
                    // true gives "src/README.md *".
                    currentPath.isNotBlank() -> "$currentPath${if (dirty) " *" else ""}"
                    rootLabel.isNotBlank() -> rootLabel
                    else -> "Workspace"
                }
            // A long press opens the copy menu only when the editor has text; a plain click does
            // nothing.
            Text(
                pathLabel,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .combinedClickable(
                            onClick = {},
                            onLongClick = {
                                if (editorContent.isNotEmpty()) {
                                    showEditorMenu = true
                                }
                            },
                        )
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                color = TextSecondary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall,
            )
            // Declared in the same Box as the label, so the menu is anchored to the label area.
            DropdownMenu(
                expanded = showEditorMenu,
                onDismissRequest = { showEditorMenu = false },
            ) {
                DropdownMenuItem(
                    text = { Text("COPY") },
                    onClick = {
                        showEditorMenu = false
                        copyEditorToClipboard(context, editorContent, currentPath)
                    },
                )
            }
        }
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(SurfaceDark)
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A refresh clears both tree maps, so every directory that was opened collapses again.
            IdeChip("REFRESH", active = false, onClick = { refreshRoot() })
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier.width(180.dp).heightIn(min = 44.dp),
                textStyle = MaterialTheme.typography.bodySmall.copy(color = TextPrimary),
                placeholder = { Text("Search") },
                singleLine = true,
                colors =
                    OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Gold,
                        unfocusedBorderColor = SurfaceBorder,
                        focusedContainerColor = SurfaceCard,
                        unfocusedContainerColor = SurfaceCard,
                        cursorColor = Gold,
                    ),
            )
            // runSearch receives the query holder rather than the text, so it reads whatever was
            // typed when the chip is tapped.
            IdeChip(
                "FIND",
                active = true,
                onClick = { runSearch(scope, searchQueryState, context, busyState, statusState, tokenStore, searchHitsState) },
            )
        }
        // The hit panel takes up space only while there is at least one hit.
        if (searchHits.isNotEmpty()) {
            Column(
                Modifier.fillMaxWidth().background(SurfaceCard).padding(horizontal = 12.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // No more than 12 hits are shown, and any further results are not listed. A hit
                // with a blank path shows its hit text instead. The path is passed to openFileAction
                // exactly as it appears.
                searchHits.take(12).forEach { (path, hit) ->
                    Text(
                        if (path.isNotBlank()) path else hit,
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    openFileAction(
                                        path,
                                        scope,
                                        busyState,
                                        statusState,
                                        tokenStore,
                                        context,
                                        currentPathState,
                                        editorContentState,
                                        dirtyState,
                                    )
                                }
                                .padding(vertical = 2.dp),
                        color = Gold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        // Height is capped at 180dp, so the editor below keeps most of the screen and the tree
        // scrolls inside its own box.
        LazyColumn(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 180.dp)
                    .background(SurfaceCard)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Rows are keyed by entry path, so a row's state follows its entry as directories
            // above it expand or collapse; LazyColumn requires these keys to be distinct among the
            // listed rows.
            items(treeRows.size, key = { idx -> treeRows[idx].entry.path }) { index ->
                IdeTreeRowItem(
                    row = treeRows[index],
                    expanded = expanded,
                    scope = scope,
                    tokenStore = tokenStore,
                    context = context,
                    busy = busyState,
                    childrenByDir = childrenByDir,
                    status = statusState,
                    rootLabel = rootLabelState,
                    currentPath = currentPathState,
                    editorContent = editorContentState,
                    dirty = dirtyState,
                )
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(SurfaceBorder))
        // Every change from the text field marks the buffer dirty, even if the edit is later
        // undone by hand.
        OutlinedTextField(
            value = editorContent,
            onValueChange = {
                editorContent = it
                dirty = true
            },
            modifier = Modifier.weight(1f).fillMaxWidth().padding(8.dp),
            textStyle =
                MaterialTheme.typography.bodySmall.copy(
                    color = TextPrimary,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 16.sp,
                ),
            placeholder = { Text("Select a file") },
            colors =
                OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = Gold,
                    unfocusedBorderColor = SurfaceBorder,
                    focusedContainerColor = SurfaceCard,
                    unfocusedContainerColor = SurfaceCard,
                    cursorColor = Gold,
                ),
        )
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(SurfaceDark)
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shown as active only when there are unsaved edits and a file is open; the click is
            // passed to saveFile either way, with the holders it needs.
            IdeChip(
                "SAVE",
                active = dirty && currentPath.isNotBlank(),
                onClick = {
                    saveFile(
                        scope,
                        currentPathState,
                        context,
                        busyState,
                        statusState,
                        tokenStore,
                        editorContentState,
                        dirtyState,
                    )
                },
            )
            // Active once a file path is set; sendToLisaClick receives the path and content
            // holders along with the callback.
            IdeChip(
                "SEND TO LISA",
                active = currentPath.isNotBlank(),
                onClick = { sendToLisaClick(onSendToLisa, currentPathState, context, editorContentState) },
            )
            IdeChip(
                "APPLY FIX",
                active = lastAssistantReply.isNotBlank(),
                onClick = {
                    // The helper sets the current path to the first written file, so the next
                    // SAVE writes to that file.
                    applyFixFromReply(
                        lastAssistantReply,
                        scope,
                        context,
                        statusState,
                        busyState,
                        tokenStore,
                        childrenByDir,
                        expanded,
                        currentPathState,
                        editorContentState,
                        dirtyState,
                        rootLabelState,
                    )
                },
            )
            // Shown while the busy flag is true, which refreshIdeRoot keeps true from the start of
            // a reload until it finishes.
            if (busy) {
                CircularProgressIndicator(Modifier.size(16.dp), color = Gold, strokeWidth = 2.dp)
            }
        }
        // The status line is omitted entirely when the status is blank.
        if (status.isNotBlank()) {
            Text(
                status,
                modifier = Modifier.fillMaxWidth().background(SurfaceDark).padding(horizontal = 12.dp, vertical = 4.dp),
                color = TextSecondary,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Short toast used for errors and confirmations across the helpers.
 */
internal fun toast(context: Context, msg: String) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}

// Copy everything in the editor to the system clipboard.
internal fun copyEditorToClipboard(context: Context, editorContent: String, currentPath: String) {
    // Empty content gives a toast and leaves the clipboard untouched; content made only of
    // whitespace is still copied.
    if (editorContent.isEmpty()) {
        toast(context, "Nothing to copy")
        return
    }
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The clip label is the open file's path, or "editor" when no file path is set.
    clipboard.setPrimaryClip(ClipData.newPlainText(currentPath.ifBlank { "editor" }, editorContent))
    toast(context, "Copied")
}

// A blank token counts as missing; the status is set here so every caller reports it the same
// way, and the IDE's form below adds the toast.
internal fun tokenOrNull(tokenStore: OwnerTokenStore, status: MutableState<String>): String? =
    tokenStore.getToken()?.takeIf { it.isNotBlank() } ?: run {
        // The status is written before null is returned, so refreshIdeRoot and loadChildren both
        // leave the reason on screen.
        setStatus(status, "Owner token required")
        null
    }

/**
 * Overload that adds a toast to the plain version; either way the result is a non-blank token or
 * null.
 */
internal fun tokenOrNull(tokenStore: OwnerTokenStore, status: MutableState<String>, context: Context): String? =
    tokenOrNull(tokenStore, status) ?: run {
        toast(context, "Owner token required")
        null
    }

/**
 * Loads a single directory level into childrenByDir under dirPath. Without a token it returns
 * quietly and leaves the map unchanged, while exceptions from the fetch propagate to the caller.
 */
internal suspend fun loadChildren(
    tokenStore: OwnerTokenStore,
    childrenByDir: SnapshotStateMap<String, List<WorkspaceTreeEntry>>,
    status: MutableState<String>,
    context: Context,
    rootLabel: MutableState<String>,
    dirPath: String,
) {
    val token = tokenOrNull(tokenStore, status, context) ?: return
    val base = tokenStore.baseUrl
    // Depth 0 fetches one level, so each directory is loaded only when needed.
    val root = withContext(Dispatchers.IO) { fetchWorkspaceTree(base, token, dirPath, 0) }
    // Only fills a blank label, so a root already set by refreshIdeRoot is kept.
    if (rootLabel.value.isBlank() && root.root.isNotBlank()) rootLabel.value = root.root
    // Blank paths are dropped because paths serve as map keys and row keys. Sorting puts
    // directories first, since false sorts before true, then orders names case-insensitively:
    // "src" (a dir), then "build.gradle.kts", then "README.md".
    childrenByDir[dirPath] =
        root.entries
            .filter { it.path.isNotBlank() }
            .sortedWith(compareBy<WorkspaceTreeEntry> { it.type != "dir" }.thenBy { it.name.lowercase() })
}

/**
 * Starts a full reload in a coroutine and returns at once; all results arrive through the holders
 * and maps.
 */
internal fun refreshIdeRoot(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    tokenStore: OwnerTokenStore,
    childrenByDir: SnapshotStateMap<String, List<WorkspaceTreeEntry>>,
    expanded: SnapshotStateMap<String, Boolean>,
    context: Context,
    rootLabel: MutableState<String>,
) {
    scope.launch {
        // Busy is set before any work and cleared after the failure handler, so the spinner stops
        // on success, on a missing token and on failure alike.
        setBusy(busy, true)
        setStatus(status, "Loading workspace…")
        // Any exception from either fetch lands in onFailure, which puts its message in the status
        // and shows a toast.
        runCatching {
            // A missing token ends the block early without counting as a failure; the status
            // already says a token is required.
            val token = tokenOrNull(tokenStore, status, context) ?: return@runCatching
            val base = tokenStore.baseUrl
            val info = withContext(Dispatchers.IO) { fetchWorkspaceRoot(base, token) }
            // Written before loadChildren runs, so loadChildren's blank check keeps this value
            // unless the server sent a blank root.
            rootLabel.value = info.root
            // Clearing happens only after the root fetch succeeds, so a failed root fetch leaves
            // the old tree on screen, while a failure inside loadChildren leaves the tree empty.
            childrenByDir.clear()
            expanded.clear()
            loadChildren(tokenStore, childrenByDir, status, context, rootLabel, "")
            // The root is marked as expanded after its children are stored.
            expanded[""] = true
            // Reports the root label when one is known, for example "Root: /work", otherwise a
            // generic message.
            setStatus(status, if (rootLabel.value.isNotBlank()) "Root: ${rootLabel.value}" else "Workspace loaded")
        }.onFailure { e ->
            setStatus(status, e.message ?: "Workspace load failed")
            // Reads back the status just set, so the toast matches the status line.
            toast(context, statusOf(status))
        }
        setBusy(busy, false)
    }
}

/**
 * Thin accessors over the holders, so that helpers read and write screen state through one set of
 * functions.
 */
internal fun setStatus(status: MutableState<String>, value: String) { status.value = value }

internal fun statusOf(status: MutableState<String>): String = status.value

internal fun setCurrentPath(currentPath: MutableState<String>, value: String) { currentPath.value = value }

internal fun currentPathOf(currentPath: MutableState<String>): String = currentPath.value

internal fun setEditorContent(editorContent: MutableState<String>, value: String) { editorContent.value = value }

internal fun editorContentOf(editorContent: MutableState<String>): String = editorContent.value

internal fun setDirty(dirty: MutableState<Boolean>, value: Boolean) { dirty.value = value }

internal fun readSearchQuery(searchQuery: MutableState<String>): String = searchQuery.value

internal fun setSearchHits(searchHits: MutableState<List<Pair<String, String>>>, value: List<Pair<String, String>>) {
    searchHits.value = value
}
