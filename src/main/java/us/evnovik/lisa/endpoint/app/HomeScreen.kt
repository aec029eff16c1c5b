/*
 * Draws the home screen for a Brain server connection. It polls a health check, lets the user save
 * an owner token, and lets them upload an avatar image. The health check runs first on entry and
 * then every seven seconds. Each call of the local refresh launches a coroutine in the remembered
 * scope, which writes the health, error and loading state. The connection label, dot colour and
 * health card are derived from that state on each recomposition. The token comes from tokenStore,
 * which also supplies the base URL and does the avatar upload. ProfileAvatar draws the circular
 * header image, either a crest drawable or an asset photo picked by avatarIndex.
 */
package us.evnovik.lisa.endpoint.app

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import us.evnovik.lisa.endpoint.R
import us.evnovik.lisa.endpoint.app.biosig.BiosigGateController
import us.evnovik.lisa.endpoint.app.brain.BrainConfig
import us.evnovik.lisa.endpoint.app.brain.BrainHealth
import us.evnovik.lisa.endpoint.app.brain.OwnerTokenStore
import us.evnovik.lisa.endpoint.app.brain.brainHealth
import us.evnovik.lisa.endpoint.app.ui.*
import us.evnovik.lisa.endpoint.models.OwnerRegistry
import us.evnovik.lisa.endpoint.storage.OwnerControlStore
import us.evnovik.lisa.endpoint.storage.OwnerRegistryStore

/**
 * Needs a tokenStore whose token, baseUrl, saveToken and uploadProfileAvatar are used here. All UI
 * state lives in remember slots, so it resets whenever the screen leaves composition.
 */
@Composable
fun HomeScreen(tokenStore: OwnerTokenStore) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var health by remember { mutableStateOf<BrainHealth?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    // Seeded once from the saved token. Typing changes only this draft until the save button
    // writes it back.
    var tokenDraft by remember { mutableStateOf(tokenStore.token.orEmpty()) }
    var tokenSavedHint by remember { mutableStateOf<String?>(null) }
    var avatarIndex by remember { mutableIntStateOf(0) }
    var avatarUploadHint by remember { mutableStateOf<String?>(null) }
    var avatarUploading by remember { mutableStateOf(false) }
    // Resolved once per composition with no keys. The first non-null value wins: the controller's
    // active owner, then the stored config, then the literal fallback. A later change to the
    // controller is not seen while the screen stays composed.
    val activeOwnerId = remember {
        BiosigGateController.activeOwnerId
            ?: OwnerControlStore(context).loadConfig().ownerId
            ?: "halden"
    }
    // The device registry store is tried before the seed list. If neither knows the id, signedInAs
    // shows the raw id instead of a display name.
    val ownerRecord = remember {
        OwnerRegistryStore(context).find(activeOwnerId) ?: OwnerRegistry.find(OwnerRegistry.seed(), activeOwnerId)
    }
    val signedInAs = ownerRecord?.displayName ?: activeOwnerId
    // Fixed at false, so chatHint always holds the owner/curator text.
    val isFriend = false
    val chatHint = if (isFriend) {
        "Paste your Brain friend token from Halden. Required for Chat. Default Brain: ${BrainConfig.DEFAULT_BASE_URL}"
    } else {
        "Paste the Brain owner/curator token (from Brain tokens). Required for Chat and Control."
    }
    // GetContent hands back null when the user cancels the picker, so nothing happens then.
    val pickAvatar = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Reads the saved token, not tokenDraft, so a pasted but unsaved token does not allow an
        // upload.
        val token = tokenStore.token
        if (token.isNullOrBlank()) {
            avatarUploadHint = "Owner token required to upload avatar"
            return@rememberLauncherForActivityResult
        }
        scope.launch {
            avatarUploading = true
            avatarUploadHint = null
            // runCatching turns any thrown upload error into the hint text. avatarUploading is
            // reset after both success and failure.
            runCatching { tokenStore.uploadProfileAvatar(uri, token, context) }
                .fold(
                    onSuccess = { avatarUploadHint = "Avatar updated" },
                    onFailure = { avatarUploadHint = it.message ?: "Avatar upload failed" },
                )
            avatarUploading = false
        }
    }

    // Each call starts a new coroutine, and earlier ones are not cancelled, so overlapping calls
    // can finish in any order. With showSpinner false, loading is left as it is, so background
    // polls do not bring the spinner back.
    fun refresh(showSpinner: Boolean = true) {
        scope.launch {
            if (showSpinner) loading = true
            error = null
            // On success the old health stays in place until the new result arrives. On failure it
            // is set to null, so the card falls back to its placeholder values.
            runCatching { brainHealth(tokenStore.baseUrl) }
                .onSuccess {
                    health = it
                    error = null
                }
                .onFailure {
                    health = null
                    error = it.message ?: "Health check failed"
                }
            loading = false
        }
    }

    // Runs once per composition. The loop and the coroutines it launches stop when the screen
    // leaves composition, because both scopes are cancelled then. Checks run at roughly 0 s, 7 s,
    // 14 s, and so on.
    LaunchedEffect(Unit) {
        refresh(showSpinner = true)
        while (true) {
            delay(7_000)
            refresh(showSpinner = false)
        }
    }

    val showPhotoAvatars = false
    // While showPhotoAvatars is false this returns at once. If it ran, the index would wrap around
    // the list size, for example 4 → (4 + 1) % 5 = 0.
    LaunchedEffect(showPhotoAvatars) {
        if (!showPhotoAvatars) return@LaunchedEffect
        while (true) {
            delay(4_500)
            avatarIndex = (avatarIndex + 1) % AVATAR_ASSETS.size
        }
    }

    // Only a status of exactly "ok" counts as online. A status such as "degraded" shows as Offline
    // in red.
    val brainOnline = health?.status == "ok"
    val connLabel = when {
        // "Checking…" appears only before any result or error exists. After the first failure,
        // error is non-null and the label reads Offline.
        loading && health == null && error == null -> "Checking…"
        brainOnline -> "Online"
        else -> "Offline"
    }
    val connColor = when {
        loading && health == null && error == null -> AlertAmber
        brainOnline -> StatusGreen
        else -> AlertRedBright
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(NearBlack)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(connColor)
                    .border(1.dp, connColor.copy(alpha = 0.35f), CircleShape),
            )
            Text(
                connLabel,
                style = MaterialTheme.typography.labelLarge,
                color = connColor,
                fontWeight = FontWeight.Bold,
            )
        }
        ProfileAvatar(
            showPhotos = showPhotoAvatars,
            avatarIndex = avatarIndex,
        )
        Text(
            "MOTHER LISA",
            style = MaterialTheme.typography.titleMedium,
            color = Gold,
            fontWeight = FontWeight.Bold,
            letterSpacing = 3.sp,
        )
        Text(
            "Signed in as $signedInAs",
            style = MaterialTheme.typography.bodyMedium,
            color = TextPrimary,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        Text(
            "v0.6.4  ·  Brain fleet client",
            style = MaterialTheme.typography.labelSmall,
            color = TextSecondary,
            textAlign = TextAlign.Center,
        )

        // The spinner shows only while loading with no health yet. A manual refresh after a
        // failure qualifies, because health was nulled and error is cleared before the call.
        when {
            loading && health == null ->
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = Gold,
                    strokeWidth = 2.dp
                )
            // error is a delegated property, so Kotlin cannot smart-cast it. The elvis supplies a
            // non-null String instead.
            error != null ->
                Text(
                    error ?: "",
                    style = MaterialTheme.typography.bodySmall,
                    color = AlertRedBright,
                    textAlign = TextAlign.Center,
                )
            health != null ->
                Text(
                    if (brainOnline) "Brain online" else "Brain status: ${health?.status}",
                    color = if (brainOnline) StatusGreen else AlertRedBright,
                    fontWeight = FontWeight.SemiBold,
                )
        }

        ConsoleCard(title = "Brain health") {
            ConsoleMetricRow("Base URL", tokenStore.baseUrl)
            ConsoleDivider()
            // With no health, shows "…" while a check is in flight and "unreachable" once it has
            // finished.
            ConsoleMetricRow("Status", health?.status ?: if (loading) "…" else "unreachable")
            ConsoleDivider()
            ConsoleMetricRow("Provider", health?.provider ?: "—")
            ConsoleDivider()
            ConsoleMetricRow("Model", health?.model ?: "—")
            ConsoleDivider()
            ConsoleMetricRow("Coder", health?.coderModel ?: "—")
        }
        // Calls refresh with its default, so this check shows the spinner whenever health is
        // currently null.
        ConsoleCommandButton(
            "Refresh health",
            subtitle = "GET ${BrainConfig.DEFAULT_BASE_URL}/health",
            false,
        ) { refresh() }

        ConsoleCard(title = "Owner token") {
            Text(
                chatHint,
                style = MaterialTheme.typography.labelSmall,
                color = TextSecondary,
                modifier = Modifier.padding(bottom = 8.dp),
            )
            OutlinedTextField(
                value = tokenDraft,
                onValueChange = { tokenDraft = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                textStyle = MaterialTheme.typography.bodySmall.copy(color = TextPrimary),
                placeholder = { Text("Paste token") },
                shape = RoundedCornerShape(8.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = Gold,
                    unfocusedBorderColor = SurfaceBorder,
                    focusedContainerColor = SurfaceCard,
                    unfocusedContainerColor = SurfaceCard,
                    cursorColor = Gold,
                ),
            )
            Spacer(Modifier.height(8.dp))
            // The label and subtitle follow the saved token, not the draft, so they change only
            // after saving.
            ConsoleCommandButton(
                if (tokenStore.token.isNullOrBlank()) "Save token" else "Update token",
                subtitle = if (tokenStore.token.isNullOrBlank()) "Not set" else "Token saved on device",
                true,
            ) {
                tokenStore.saveToken(tokenDraft)
                // A blank draft is still passed to saveToken. The hint then reads "Token cleared"
                // rather than "Token saved".
                tokenSavedHint = if (tokenDraft.isBlank()) "Token cleared" else "Token saved"
            }
            tokenSavedHint?.let {
                Text(it, style = MaterialTheme.typography.labelSmall, color = StatusGreen)
            }
        }

        // Taps are ignored while an upload is running. The picker is limited to image MIME types.
        ConsoleCommandButton(
            if (avatarUploading) "Uploading avatar…" else "Upload avatar",
            subtitle = "Pick an image; uploaded with the saved owner token",
        ) { if (!avatarUploading) pickAvatar.launch("image/*") }
        avatarUploadHint?.let {
            Text(it, style = MaterialTheme.typography.labelSmall, color = AlertAmber)
        }

        Spacer(Modifier.height(8.dp))
    }
}

/**
 * Paths are relative to the APK assets folder. Their order is the rotation order, and the list
 * size is the modulus used for avatarIndex.
 */
private val AVATAR_ASSETS = listOf(
    "avatars/avatar-01.jpg",
    "avatars/avatar-02.jpg",
    "avatars/avatar-03.jpg",
    "avatars/avatar-04.jpg",
    "avatars/avatar-05.jpg",
)

/**
 * Shows a 112 dp circle with a gold border. When showPhotos is false it shows only the crest
 * drawable, and avatarIndex is not read. Otherwise it decodes the asset photo at avatarIndex. A
 * missing asset, a thrown error, or a null result from BitmapFactory.decodeStream all lead to the
 * mother_lisa_avatar drawable instead.
 */
@Composable
private fun ProfileAvatar(
    showPhotos: Boolean,
    avatarIndex: Int,
) {
    val context = LocalContext.current
    Box(
        modifier = Modifier
            .size(112.dp)
            .clip(CircleShape)
            .border(2.dp, Gold, CircleShape)
            .background(SurfaceCard),
        contentAlignment = Alignment.Center,
    ) {
        if (!showPhotos) {
            Image(
                painter = painterResource(R.drawable.ravyn_crest),
                contentDescription = "RNK crest",
                modifier = Modifier
                    .size(72.dp)
                    .padding(8.dp),
                contentScale = ContentScale.Fit,
            )
        } else {
            // Keyed on avatarIndex, so the asset is decoded again only when the index changes, not
            // on every recomposition.
            val frameBitmap = remember(avatarIndex) {
                runCatching {
                    // The modulo keeps any index in range, for example 7 % 5 = 2 picks avatar-03.
                    val path = AVATAR_ASSETS[avatarIndex % AVATAR_ASSETS.size]
                    // use closes the asset stream even if decoding throws.
                    context.assets.open(path).use { BitmapFactory.decodeStream(it) }
                }.getOrNull()
            }
            if (frameBitmap != null) {
                Image(
                    bitmap = frameBitmap.asImageBitmap(),
                    contentDescription = "Mother Lisa",
                    modifier = Modifier.fillMaxSize().clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Image(
                    painter = painterResource(R.drawable.mother_lisa_avatar),
                    contentDescription = "Mother Lisa",
                    modifier = Modifier.fillMaxSize().clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
}
