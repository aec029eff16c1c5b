package us.evnovik.lisa.endpoint.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlinx.coroutines.launch
import us.evnovik.lisa.endpoint.app.brain.BrainClient
import us.evnovik.lisa.endpoint.app.brain.OwnerTokenStore
import us.evnovik.lisa.endpoint.app.ui.AlertAmber
import us.evnovik.lisa.endpoint.app.ui.AlertRedBright
import us.evnovik.lisa.endpoint.app.ui.Gold
import us.evnovik.lisa.endpoint.app.ui.NearBlack
import us.evnovik.lisa.endpoint.app.ui.SurfaceBorder
import us.evnovik.lisa.endpoint.app.ui.SurfaceCard
import us.evnovik.lisa.endpoint.app.ui.SurfaceDark
import us.evnovik.lisa.endpoint.app.ui.TextPrimary
import us.evnovik.lisa.endpoint.app.ui.TextSecondary

/** The Chat tab: a conversation with the brain, and the IDE it opens. */
@Composable
internal fun ChatScreen(tokenStore: OwnerTokenStore) {
    val scope = rememberCoroutineScope()
    val lines = remember { mutableStateListOf<ChatLine>() }
    var draft by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }
    var conversationId by remember { mutableStateOf(tokenStore.getConversationId()) }
    // Files sent from the IDE with SEND TO LISA; they go out with the next message.
    var workspaceFiles by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var showIde by remember { mutableStateOf(false) }
    val lastAssistantReply = lines.lastOrNull { it.role == "assistant" }?.text ?: ""
    val hasToken = !tokenStore.token.isNullOrBlank()

    fun send() {
        val token = tokenStore.token
        val message = draft.trim()
        if (token.isNullOrBlank()) {
            status = "Owner token required — save it on Home"
            return
        }
        if (message.isBlank()) return
        val files = workspaceFiles
        lines.add(ChatLine(UUID.randomUUID().toString(), "user", message))
        draft = ""
        workspaceFiles = emptyList()
        scope.launch {
            busy = true
            status = ""
            runCatching {
                BrainClient.chat(
                    tokenStore.baseUrl,
                    token,
                    message,
                    conversationId,
                    tokenStore.getForceRole(),
                    tokenStore.profile,
                    tokenStore.getCreatorOverride(),
                    files.ifEmpty { null },
                )
            }.onSuccess { lines.add(ChatLine(UUID.randomUUID().toString(), "assistant", it.reply)) }
                .onFailure { status = it.message ?: "Chat failed" }
            busy = false
        }
    }

    if (showIde) {
        RnkIdeScreen(
            tokenStore,
            lastAssistantReply,
            onClose = { showIde = false },
            onSendToLisa = { path, text ->
                workspaceFiles = workspaceFiles.filter { it.first != path } + (path to text)
                showIde = false
            },
        )
        return
    }

    Column(Modifier.fillMaxSize().background(NearBlack)) {
        Row(
            modifier = Modifier.fillMaxWidth().background(SurfaceDark).padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Conversation $conversationId",
                modifier = Modifier.weight(1f),
                color = TextSecondary,
                style = MaterialTheme.typography.labelSmall,
            )
            IdeChip("IDE", active = false, onClick = { showIde = true })
            IdeChip(
                "NEW",
                active = false,
                onClick = {
                    conversationId = tokenStore.resetConversationId()
                    lines.clear()
                    status = ""
                },
            )
        }
        if (!hasToken) {
            Text(
                "Owner token required — save it on Home",
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                color = AlertAmber,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(lines, key = { it.id }) { line ->
                val mine = line.role == "user"
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp)
                        .background(if (mine) SurfaceDark else SurfaceCard)
                        .padding(10.dp),
                ) {
                    Text(
                        if (mine) "YOU" else "LISA",
                        color = if (mine) TextSecondary else Gold,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    Text(line.text, color = TextPrimary, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        if (workspaceFiles.isNotEmpty()) {
            Text(
                "Workspace files: ${workspaceFiles.joinToString { it.first }}",
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                color = Gold,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        if (status.isNotBlank()) {
            Text(
                status,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                color = AlertRedBright,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().background(SurfaceDark).padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it },
                modifier = Modifier.weight(1f),
                textStyle = MaterialTheme.typography.bodyMedium.copy(color = TextPrimary),
                placeholder = { Text("Message LISA") },
                colors =
                    OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = Gold,
                        unfocusedBorderColor = SurfaceBorder,
                        focusedContainerColor = SurfaceCard,
                        unfocusedContainerColor = SurfaceCard,
                        cursorColor = Gold,
                    ),
            )
            if (busy) {
                CircularProgressIndicator(Modifier.size(16.dp), color = Gold, strokeWidth = 2.dp)
            }
            IdeChip("SEND", active = draft.isNotBlank(), onClick = { send() })
        }
    }
}
