/*
 * Renders the search screen: an owner-token card, a web/darkweb scope toggle, a query field with a
 * search button, and a scrolling list of hits. All state lives in remembered Compose variables
 * inside SearchScreen, and runSearch is the only path that calls search. Keyboard search and the
 * button both go through the busy guard into runSearch, which checks the token and the query
 * before launching. The coroutine then updates result, error and busy, which drive the error text,
 * the note, the spinner and the list. ScopeChip and SearchHitCard are stateless pieces that report
 * taps back through callbacks.
 */
package us.evnovik.lisa.endpoint.app

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import us.evnovik.lisa.endpoint.app.brain.BrainException
import us.evnovik.lisa.endpoint.app.brain.OwnerTokenStore
import us.evnovik.lisa.endpoint.app.brain.SearchHit
import us.evnovik.lisa.endpoint.app.brain.SearchResult
import us.evnovik.lisa.endpoint.app.brain.search
import us.evnovik.lisa.endpoint.app.ui.ConsoleCard
import us.evnovik.lisa.endpoint.app.ui.ConsoleCommandButton
import us.evnovik.lisa.endpoint.app.ui.AlertAmber
import us.evnovik.lisa.endpoint.app.ui.AlertRedBright
import us.evnovik.lisa.endpoint.app.ui.Gold
import us.evnovik.lisa.endpoint.app.ui.GoldSubtle
import us.evnovik.lisa.endpoint.app.ui.NearBlack
import us.evnovik.lisa.endpoint.app.ui.SurfaceBorder
import us.evnovik.lisa.endpoint.app.ui.SurfaceCard
import us.evnovik.lisa.endpoint.app.ui.TextPrimary
import us.evnovik.lisa.endpoint.app.ui.TextSecondary

@Composable
fun SearchScreen(tokenStore: OwnerTokenStore) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var scopeMode by remember { mutableStateOf("web") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var result by remember { mutableStateOf<SearchResult?>(null) }
    // The prompt starts open when no usable token is stored; remember reads the store only on
    // first composition, so later changes come from runSearch or the save button.
    var showTokenPrompt by remember { mutableStateOf(tokenStore.token.isNullOrBlank()) }
    var tokenDraft by remember { mutableStateOf("") }

    // Validation runs before any coroutine starts, and the token check comes first: with no token
    // and an empty query, the user sees the token message and the prompt reopens. Each early
    // return leaves the previous result on screen.
    fun runSearch() {
        val token = tokenStore.token
        val q = query.trim()
        when {
            token.isNullOrBlank() -> {
                showTokenPrompt = true
                error = "Owner/curator token required for Search"
                return
            }
            q.isBlank() -> {
                error = "Enter a query"
                return
            }
        }
        // busy is set inside the coroutine, so the spinner and the "Searching…" label appear once
        // it starts and clear after success or failure alike.
        scope.launch {
            busy = true
            error = null
            // The trimmed query, the scope selected at tap time and a fixed count of 10 are sent
            // with the store's base URL; any thrown error is caught by runCatching rather than
            // escaping the scope.
            runCatching { search(q, scopeMode, 10, tokenStore.baseUrl, token) }
                .onSuccess {
                    result = it
                    error = null
                }
                .onFailure { err ->
                    result = null
                    error = err.message ?: "Search failed"
                    // Only a BrainException with code 401 reopens the token prompt; other failures
                    // just show their message, or "Search failed" when it has none.
                    if (err is BrainException && err.code == 401) {
                        showTokenPrompt = true
                    }
                }
            busy = false
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(NearBlack)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The card shows when the flag is set or when no token is stored, so clearing the token
        // elsewhere brings it back even if the flag is false.
        if (showTokenPrompt || tokenStore.token.isNullOrBlank()) {
            ConsoleCard(title = "Owner token") {
                Text(
                    "Curator/owner token required for POST /search.",
                    color = TextSecondary,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                OutlinedTextField(
                    value = tokenDraft,
                    onValueChange = { tokenDraft = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Owner token") },
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = SurfaceCard,
                        unfocusedContainerColor = SurfaceCard,
                        cursorColor = Gold,
                        focusedBorderColor = Gold,
                        unfocusedBorderColor = SurfaceBorder,
                    ),
                    textStyle = MaterialTheme.typography.bodySmall.copy(color = TextPrimary),
                )
                Spacer(Modifier.height(8.dp))
                // The button saves tokenDraft as typed; tokenDraft is not cleared afterwards.
                ConsoleCommandButton("Save token", "Stored on device") {
                    tokenStore.saveToken(tokenDraft)
                    // The card hides only if the store now reports a non-blank token, so saving an
                    // empty draft keeps the prompt open.
                    showTokenPrompt = tokenStore.token.isNullOrBlank()
                }
            }
        }

        // Horizontal scroll keeps the chip row usable when it is wider than the screen.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The chip strings are the exact scope values passed to search; selecting one changes
            // only local state and has no effect until the next search.
            ScopeChip("Web", scopeMode == "web") { scopeMode = "web" }
            ScopeChip("Darkweb", scopeMode == "darkweb") { scopeMode = "darkweb" }
        }

        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Search query") },
            singleLine = true,
            shape = RoundedCornerShape(8.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = SurfaceCard,
                unfocusedContainerColor = SurfaceCard,
                cursorColor = Gold,
                focusedBorderColor = Gold,
                unfocusedBorderColor = SurfaceBorder,
            ),
            textStyle = MaterialTheme.typography.bodyMedium.copy(color = TextPrimary),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { if (!busy) runSearch() }),
        )

        ConsoleCommandButton(
            label = if (busy) "Searching…" else "Search",
            subtitle = "POST /search · scope=$scopeMode",
        ) {
            if (!busy) runSearch()
        }

        // Errors come from runSearch's validation or from a failed call; both are cleared at the
        // start of the next launched search.
        error?.let {
            Text(it, color = AlertRedBright, style = MaterialTheme.typography.bodySmall)
        }
        // A note from the response is shown in amber apart from the error, so a successful search
        // can still carry a warning.
        result?.note?.let {
            Text(it, color = AlertAmber, style = MaterialTheme.typography.labelSmall)
        }

        // The spinner shows only before the first result; on later searches the old hits stay
        // visible while the button label shows progress.
        if (busy && result == null) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Gold, strokeWidth = 2.dp)
            }
        }

        // A null result or a null results list both yield an empty list, so the LazyColumn always
        // has items to iterate.
        val hits = result?.results.orEmpty()
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Items are keyed by position: two hits may share a url and title.
            items(hits) { hit ->
                SearchHitCard(hit = hit) {
                    // The hit's url is handed to the system as a VIEW intent, and Android chooses
                    // the app that opens it.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(hit.url)))
                }
            }
        }
    }
}

/**
 * Selection changes the border, the fill, the text colour and the weight together; the chip holds
 * no state and reports taps only through onClick.
 */
@Composable
private fun ScopeChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .border(
                1.dp,
                if (selected) Gold else SurfaceBorder,
                RoundedCornerShape(16.dp),
            )
            .background(if (selected) GoldSubtle else SurfaceCard, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Text(
            label,
            color = if (selected) Gold else TextSecondary,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

@Composable
private fun SearchHitCard(hit: SearchHit, onOpen: () -> Unit) {
    // When a hit has no title, its url becomes the card title, so with a non-blank url the card is
    // never untitled.
    ConsoleCard(title = hit.title.ifBlank { hit.url }) {
        // Each of source, snippet and url is shown only when non-blank, so a hit with only a title
        // renders as an empty card.
        if (hit.source.isNotBlank()) {
            Text(
                hit.source,
                color = Gold,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(bottom = 4.dp),
            )
        }
        if (hit.snippet.isNotBlank()) {
            Text(
                hit.snippet,
                color = TextSecondary,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(bottom = 6.dp),
            )
        }
        // Both the url text and the Open button call the same onOpen, and neither appears without
        // a url, so no VIEW intent is ever built from a blank address.
        if (hit.url.isNotBlank()) {
            Text(
                hit.url,
                color = TextPrimary,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier
                    .clickable(onClick = onOpen)
                    .padding(bottom = 6.dp),
            )
            ConsoleCommandButton("Open", "Browser", onClick = onOpen)
        }
    }
}
