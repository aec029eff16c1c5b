package us.evnovik.lisa.endpoint.app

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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import us.evnovik.lisa.endpoint.app.brain.OwnerTokenStore
import us.evnovik.lisa.endpoint.app.brain.WorkspaceTreeEntry
import us.evnovik.lisa.endpoint.app.ui.Gold
import us.evnovik.lisa.endpoint.app.ui.NearBlack
import us.evnovik.lisa.endpoint.app.ui.SurfaceBorder
import us.evnovik.lisa.endpoint.app.ui.SurfaceCard
import us.evnovik.lisa.endpoint.app.ui.SurfaceDark
import us.evnovik.lisa.endpoint.app.ui.TextPrimary
import us.evnovik.lisa.endpoint.app.ui.TextSecondary

@Composable
fun RnkIdeScreen(
    tokenStore: OwnerTokenStore,
    lastAssistantReply: String,
    onClose: () -> Unit,
    onSendToLisa: (String, String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // These are remembered with remember rather than rememberSaveable, so the open file, unsaved
    // edits and the expanded tree are lost when the activity is recreated, for example on
    // rotation.
    var rootLabel by remember { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var searchQuery by remember { mutableStateOf("") }
    var searchHits by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var currentPath by remember { mutableStateOf("") }
    var editorContent by remember { mutableStateOf("") }
    var dirty by remember { mutableStateOf(false) }
    var showEditorMenu by remember { mutableStateOf(false) }
    // Both maps are snapshot-state maps, so writes from the helper functions trigger recomposition
    // and a rebuild of treeRows.
    val childrenByDir = remember { mutableStateMapOf<String, List<WorkspaceTreeEntry>>() }
    val expanded = remember { mutableStateMapOf<String, Boolean>() }

    // The helper receives the current busy, status and rootLabel as plain values together with
    // setters. It sees them as they were when refreshRoot was called, and later changes reach the
    // screen only through the setters.
    fun refreshRoot() {
        refreshIdeRoot(
            scope = scope,
            busy = busy,
            setBusy = { busy = it },
            status = status,
            setStatus = { status = it },
            tokenStore = tokenStore,
            childrenByDir = childrenByDir,
            expanded = expanded,
            context = context,
            rootLabel = rootLabel,
            setRootLabel = { rootLabel = it },
        )
    }

    // The Unit key runs this once each time the screen enters composition. Recomposition does not
    // re-run it.
    LaunchedEffect(Unit) { refreshRoot() }

    // The rows are rebuilt on every recomposition from childrenByDir and expanded, so collapsing
    // or loading a directory needs only a map write.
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
            IdeChip("CLOSE", enabled = false, onClick = onClose)
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(SurfaceBorder))
        Box(Modifier.fillMaxWidth().background(SurfaceDark), contentAlignment = Alignment.TopStart) {
            val pathLabel =
                when {
                    // The trailing " *" marks edits that have not been saved while a file is open.
                    // The label falls back to the root label, and then to "Workspace", when
                    // nothing is open.
                    currentPath.isNotBlank() -> "$currentPath${if (dirty) " *" else ""}"
                    rootLabel.isNotBlank() -> rootLabel
                    else -> "Workspace"
                }
            Text(
                pathLabel,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .combinedClickable(
                            onClick = {},
                            onLongClick = {
                                if (editorContent.isNotEmpty()) {
                                    // The copy menu only opens when there is editor text to copy.
                                    // A long press on an empty editor does nothing.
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
            // The menu is anchored in this Box, so it drops down from the path label.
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
            IdeChip("REFRESH", enabled = false, onClick = { refreshRoot() })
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
            IdeChip(
                "FIND",
                enabled = true,
                onClick = { runSearch(scope, searchQuery, context, busy, { busy = it }, status, { status = it }, tokenStore, searchHits) { searchHits = it } },
            )
        }
        // The hit list is only composed when there are results, so the tree moves up when the list
        // is empty.
        if (searchHits.isNotEmpty()) {
            Column(
                Modifier.fillMaxWidth().background(SurfaceCard).padding(horizontal = 12.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // No more than 12 hits are shown, and any further results are not listed. A hit
                // with a blank path shows its hit text instead. The path is passed to openPath
                // exactly as it appears.
                searchHits.take(12).forEach { (path, hit) ->
                    Text(
                        if (path.isNotBlank()) path else hit,
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    openPath(
                                        path,
                                        scope,
                                        { busy = it },
                                        { status = it },
                                        tokenStore,
                                        context,
                                        { currentPath = it },
                                        { editorContent = it },
                                        { dirty = it },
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
        LazyColumn(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 180.dp)
                    .background(SurfaceCard)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Each row's key is its entry path, so paths must be unique across treeRows.
            // LazyColumn throws on duplicate keys. Using stable keys also keeps each row's state
            // attached to its row when rows are inserted above it.
            items(treeRows.size, key = { idx -> treeRows[idx].entry.path }) { index ->
                IdeTreeRowItem(
                    row = treeRows[index],
                    expanded = expanded,
                    scope = scope,
                    tokenStore = tokenStore,
                    context = context,
                    busy = busy,
                    setBusy = { busy = it },
                    childrenByDir = childrenByDir,
                    status = status,
                    setStatus = { status = it },
                    rootLabel = rootLabel,
                    setRootLabel = { rootLabel = it },
                    currentPath = currentPath,
                    setCurrentPath = { currentPath = it },
                    editorContent = editorContent,
                    setEditorContent = { editorContent = it },
                    dirty = dirty,
                    setDirty = { dirty = it },
                )
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(SurfaceBorder))
        // weight(1f) gives the editor all the height left over by the fixed-size rows around it.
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
            IdeChip(
                "SAVE",
                enabled = dirty && currentPath.isNotBlank(),
                onClick = {
                    saveFile(
                        scope,
                        currentPath,
                        context,
                        busy,
                        { busy = it },
                        status,
                        { status = it },
                        tokenStore,
                        editorContent,
                        dirty,
                        { dirty = it },
                    )
                },
            )
            IdeChip(
                "SEND TO LISA",
                enabled = currentPath.isNotBlank(),
                onClick = { onSendToLisa(currentPath, editorContent) },
            )
            IdeChip(
                "APPLY FIX",
                enabled = lastAssistantReply.isNotBlank(),
                onClick = {
                    applyFixFromReply(
                        lastAssistantReply,
                        scope,
                        context,
                        status,
                        { status = it },
                        busy,
                        { busy = it },
                        tokenStore,
                        childrenByDir,
                        expanded,
                        currentPath,
                        editorContent,
                        { editorContent = it },
                        { dirty = it },
                        rootLabel,
                        { rootLabel = it },
                    )
                },
            )
            // The spinner reflects the shared busy flag that every helper here sets. It does not
            // show which operation is running.
            if (busy) {
                CircularProgressIndicator(Modifier.size(16.dp), color = Gold, strokeWidth = 2.dp)
            }
        }
        // The status line is removed when blank, so the layout shifts whenever a message appears
        // or is cleared.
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
