/*
 * Renders one line of a workspace file tree in Compose: IdeTreeRow pairs a WorkspaceTreeEntry with
 * its nesting depth, and IdeTreeRowItem draws it as a single monospace, ellipsized row. A tap on a
 * folder goes to toggleDir and a tap on a file goes to openFileAction. Both receive the shared
 * snapshot maps and mutable states, so they can change expansion, loaded children, status text and
 * editor contents, and the row redraws from that same state.
 */
package us.evnovik.lisa.endpoint.app

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import us.evnovik.lisa.endpoint.app.brain.OwnerTokenStore
import us.evnovik.lisa.endpoint.app.brain.WorkspaceTreeEntry
import us.evnovik.lisa.endpoint.app.ui.Gold
import us.evnovik.lisa.endpoint.app.ui.TextPrimary

/**
 * indent is a depth count, and each level adds 14 dp of start padding, so an indent of 2 gives 28
 * dp.
 */
internal data class IdeTreeRow(
    val entry: WorkspaceTreeEntry,
    val indent: Int,
)

/** One tree row: a folder toggles open or shut, a file opens in the editor. */
@Composable
internal fun IdeTreeRowItem(
    row: IdeTreeRow,
    expanded: SnapshotStateMap<String, Boolean>,
    scope: CoroutineScope,
    tokenStore: OwnerTokenStore,
    context: Context,
    busy: MutableState<Boolean>,
    childrenByDir: SnapshotStateMap<String, List<WorkspaceTreeEntry>>,
    status: MutableState<String>,
    rootLabel: MutableState<String>,
    currentPath: MutableState<String>,
    editorContent: MutableState<String>,
    dirty: MutableState<Boolean>,
) {
    val entry = row.entry
    /**
     * Only the exact type string "dir" counts as a folder; any other type is treated as a file and
     * opened on tap.
     */
    val isDir = entry.type == "dir"
    /**
     * A path missing from expanded reads as null, not true, so a folder not yet toggled shows the
     * closed arrow. Files get two spaces so their names line up with folder names after the
     * marker.
     */
    val marker = if (!isDir) "  " else if (expanded[entry.path] == true) "▾ " else "▸ "
    /**
     * The row is drawn in Gold when its path equals what currentPathOf returns for currentPath;
     * every other row uses TextPrimary.
     */
    Text(
        marker + entry.name,
        modifier =
            Modifier
                .fillMaxWidth()
                .clickable {
                    if (isDir) {
                        // The path passed here is the same key the marker reads back from
                        // expanded.
                        toggleDir(scope, expanded, busy, childrenByDir, tokenStore, status, context, rootLabel, entry.path)
                    } else {
                        openFileAction(entry.path, scope, busy, status, tokenStore, context, currentPath, editorContent, dirty)
                    }
                }
                .padding(start = (row.indent * 14).dp, top = 2.dp, bottom = 2.dp),
        color = if (entry.path == currentPathOf(currentPath)) Gold else TextPrimary,
        fontFamily = FontFamily.Monospace,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.labelSmall,
    )
}
