package us.evnovik.lisa.endpoint.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import kotlinx.coroutines.launch
import us.evnovik.lisa.endpoint.app.brain.BrainClient
import us.evnovik.lisa.endpoint.app.brain.OwnerTokenStore
import us.evnovik.lisa.endpoint.app.brain.WorkspaceTreeEntry

@Composable
fun RnkIdeScreen(tokenStore: OwnerTokenStore) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val previewMode = LocalInspectionMode.current

    var status by remember { mutableStateOf("Configure owner token, then refresh workspace") }
    var busy by remember { mutableStateOf(false) }
    var rootLabel by remember { mutableStateOf("") }

    var searchQuery by remember { mutableStateOf("") }
    var searchHits by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }

    // In preview mode, seed a sample tree so the layout can be inspected.
    val childrenByDir = remember {
        mutableStateMapOf<String, List<WorkspaceTreeEntry>>().apply {
            if (previewMode) {
                put(
                    "",
                    listOf(
                        WorkspaceTreeEntry(path = "src", name = "src", type = "dir", child_count = 2),
                        WorkspaceTreeEntry(path = "build.gradle.kts", name = "build.gradle.kts", type = "file"),
                    ),
                )
                put(
                    "src",
                    listOf(
                        WorkspaceTreeEntry(path = "src/app", name = "app", type = "dir", child_count = 1),
                        WorkspaceTreeEntry(path = "src/README.md", name = "README.md", type = "file"),
                    ),
                )
                put("src/app", listOf(WorkspaceTreeEntry(path = "src/app/main.kt", name = "main.kt", type = "file")))
            }
        }
    }
    val expanded = remember {
        mutableStateMapOf<String, Boolean>().apply {
            if (previewMode) {
                put("", true)
                put("src", true)
            }
        }
    }
    var currentPath by remember { mutableStateOf(if (previewMode) "src/README.md" else "") }
    var editorContent by remember { mutableStateOf(if (previewMode) "# preview\n" else "") }
    // Preview starts dirty so the unsaved-state styling shows.
    var dirty by remember { mutableStateOf(previewMode) }

    // Whether the editor's overflow menu is open.
    var showEditorMenu by remember { mutableStateOf(false) }

    fun toast(msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    // Copy everything in the editor to the system clipboard.
    fun copyEditorToClipboard() {
        if (editorContent.isEmpty()) {
            toast("Nothing to copy")
            return
        }
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // A blank path falls back to "editor" as the clip label.
        clipboard.setPrimaryClip(ClipData.newPlainText(currentPath.ifBlank { "editor" }, editorContent))
        toast("Copied")
    }

    // A blank token counts as missing; the status and toast are set here so every caller reports
    // it the same way.
    fun tokenOrNull(): String? = tokenStore.getToken()?.takeIf { it.isNotBlank() } ?: run {
        status = "Owner token required"
        toast("Owner token required")
        null
    }

    suspend fun loadChildren(dirPath: String) {
        val token = tokenOrNull() ?: return
        val base = tokenStore.baseUrl
        // maxDepth 0 fetches one level, so each directory is loaded only when needed.
        val root = BrainClient.workspaceTree(base, token, path = dirPath, maxDepth = 0)
        // Only the first non-blank root reported is kept; later loads of subdirectories never
        // overwrite it.
        if (rootLabel.isBlank() && root.root.isNotBlank()) rootLabel = root.root
        // Entries with a blank path are dropped; directories sort before files, then by
        // case-insensitive name, so "src" precedes "build.gradle.kts".
        childrenByDir[dirPath] =
            root.entries
                .filter { it.path.isNotBlank() }
                .sortedWith(compareBy<WorkspaceTreeEntry> { it.type != "dir" }.thenBy { it.name.lowercase() })
    }

    fun refreshRoot() {
        scope.launch {
            busy = true
            status = "Loading workspace…"
            runCatching {
                // A missing token ends the block without throwing, so onFailure is skipped and the
                // status set by tokenOrNull stays visible.
                val token = tokenOrNull() ?: return@runCatching
                val base = tokenStore.baseUrl
                val info = BrainClient.workspaceRoot(base, token)
                rootLabel = info.root
                // Clearing both maps before reloading means a refresh collapses every directory
                // and discards cached children of the previous root.
                childrenByDir.clear()
                expanded.clear()
                loadChildren("")
                // The root is marked expanded only after its children load, so a failed load
                // leaves the tree collapsed.
                expanded[""] = true
                status = if (rootLabel.isNotBlank()) "Root: $rootLabel" else "Workspace loaded"
            }.onFailure { e ->
                status = e.message ?: "Workspace load failed"
                toast(status)
            }
            // Reset after both success and failure, since runCatching absorbs the exception.
            busy = false
        }
    }

}
