package us.evnovik.lisa.endpoint.app

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import us.evnovik.lisa.endpoint.app.brain.OwnerTokenStore
import us.evnovik.lisa.endpoint.app.brain.WorkspaceTreeEntry
import us.evnovik.lisa.endpoint.app.ui.Gold
import us.evnovik.lisa.endpoint.app.ui.GoldSubtle
import us.evnovik.lisa.endpoint.app.ui.SurfaceBorder
import us.evnovik.lisa.endpoint.app.ui.SurfaceCard
import us.evnovik.lisa.endpoint.app.ui.TextSecondary

internal fun openFileAction(
    path: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    status: MutableState<String>,
    tokenStore: OwnerTokenStore,
    context: Context,
    currentPath: MutableState<String>,
    editorContent: MutableState<String>,
    dirty: MutableState<Boolean>,
) {
    openFile(
        scope, busy, status, tokenStore, context,
        currentPath, editorContent, dirty, path,
    )
}

internal fun sendToLisaClick(
    onSendToLisa: (String, String) -> Unit,
    currentPath: MutableState<String>,
    context: Context,
    editorContent: MutableState<String>,
) {
    // A blank path means no file is open. In that case the callback is never called, and the user
    // gets a toast instead.
    if (currentPathOf(currentPath).isBlank()) {
        toast(context, "Open a file first")
    } else {
        onSendToLisa(currentPathOf(currentPath), editorContentOf(editorContent))
    }
}

@Composable
internal fun IdeChip(label: String, active: Boolean, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(4.dp),
        color = if (active) GoldSubtle else SurfaceCard,
        modifier = Modifier.border(
            1.dp,
            if (active) Gold else SurfaceBorder,
            RoundedCornerShape(4.dp),
        ),
    ) {
        Text(
            label,
            color = if (active) Gold else TextSecondary,
            style = MaterialTheme.typography.labelSmall,
            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        )
    }
}

/** Flatten the tree into rows, depth-first, only into expanded dirs. */
internal fun buildTreeRows(
    childrenByDir: Map<String, List<WorkspaceTreeEntry>>,
    expanded: Map<String, Boolean>,
): List<IdeTreeRow> {
    val rows = mutableListOf<IdeTreeRow>()
    fun walk(dirPath: String, indent: Int) {
        // A directory with no map entry adds no rows, so an expanded but absent directory shows
        // nothing beneath it.
        val kids = childrenByDir[dirPath] ?: return
        for (e in kids) {
            // Each entry is added before its children, giving pre-order rows in the map's list
            // order.
            rows.add(IdeTreeRow(e, indent))
            // The function recurses only into directories whose expanded flag is exactly true. A
            // missing key counts as collapsed.
            if (e.type == "dir" && expanded[e.path] == true) walk(e.path, indent + 1)
        }
    }
    // The workspace root is keyed by the empty string, and its children start at indent 0.
    walk("", 0)
    return rows
}

// ── Path-labelled fence parsing ────────────

/**
 * Parse path-labelled fenced code blocks out of a message. Two label forms:
 *   ```ts file:src/components/Foo.tsx        (path token in the info string)
 *   ```ts\n// path: src/foo.ts\n<code>       (comment label on the first body line)
 * Returns ordered (path, content) pairs. A block with no recognisable path is
 * skipped.
 */
fun parsePathFences(text: String): List<Pair<String, String>> {
    // Blank input gives an empty list at once, without running the regex.
    if (text.isBlank()) return emptyList()
    val out = mutableListOf<Pair<String, String>>()
    // The lazy body match ends each block at the very next triple backtick. The info string cannot
    // hold a newline or backtick, so a fence with no newline after it never matches.
    val re = Regex("```([^\\n`]*)\\n([\\s\\S]*?)```")
    // An opening fence with no closing triple backtick is never matched and adds nothing.
    for (m in re.findAll(text)) {
        val info = m.groupValues.getOrNull(1)?.trim() ?: ""
        var body = m.groupValues.getOrNull(2) ?: ""
        var path = ""

        // Form 1: inspect info-string tokens.
        val infoParts = info.split(Regex("\\s+")).filter { it.isNotBlank() }
        for (tok in infoParts) {
            // A token counts as a path if it has a slash or ends in a 1 to 8 character extension,
            // so a language tag such as "ts" stays a language and "main.kt" becomes the path. The
            // first such token wins.
            val looksLikePath = tok.contains("/") || tok.contains(Regex("\\.[a-z0-9]{1,8}$", RegexOption.IGNORE_CASE))
            if (looksLikePath) {
                // Only these exact cases are stripped, so "file:src/Foo.tsx" becomes
                // "src/Foo.tsx", while "File:src/Foo.tsx" keeps its prefix.
                path = tok.removePrefix("file:").removePrefix("FILE:")
                    .removePrefix("path=").removePrefix("PATH=")
                break
            }
        }

        // Form 2: in-body label line.
        if (path.isBlank()) {
            val firstLine = body.lineSequence().firstOrNull() ?: ""
            // A comment-style first line counts as a label here only with "path:" (or "path="), so an
            // ordinary code comment on the first body line stays code.
            val labW = Regex("^\\s*(?:#|//|;+)\\s*(?:path\\s*[:=]\\s*)([^\\s].+?)\\s*$", RegexOption.IGNORE_CASE)
                .find(firstLine)
            // Only reached when the first pattern fails; it accepts a lone file-like token after #
            // or //, with no other text on the line.
            val labP = labW ?: Regex("^\\s*(?:#|//)\\s*([A-Za-z0-9_./\\\\-]+\\.[A-Za-z0-9]+)\\s*$").find(firstLine)
            if (labP != null) {
                // For example, a first line of "// path: src/foo.ts" gives the path "src/foo.ts".
                path = labP.groupValues[1].trim()
                // Strip the label line so it isn't part of the file content.
                body = body.replaceFirst(Regex("^[^\n]*\n"), "")
            }
        }

        // Blocks without a path are dropped only here, after their fence text has already been
        // consumed, so they never shift later matches.
        if (path.isNotBlank()) {
            // Leading "./" segments are removed, so "././src/a.kt" becomes "src/a.kt".
            val cleanPath = path.replace(Regex("^(\\./)+"), "")
            // Only one trailing newline is dropped, the one just before the closing fence. Any
            // other trailing blank lines stay in the content.
            val cleanBody = body.removeSuffix("\n")
            // The same path may appear more than once, and each block is kept separately in
            // message order.
            out.add(cleanPath to cleanBody)
        }
    }
    return out
}
