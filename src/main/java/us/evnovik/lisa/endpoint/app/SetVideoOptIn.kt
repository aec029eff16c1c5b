/*
 * Sets video opt-in on the server while resending the other two preferences from the last known
 * prefs. The prefs the server returns replace the local state.
 */
package us.evnovik.lisa.endpoint.app

import androidx.compose.runtime.MutableState
import us.evnovik.lisa.endpoint.app.brain.BrainClient
import us.evnovik.lisa.endpoint.app.brain.LivePrefs
import us.evnovik.lisa.endpoint.app.brain.OwnerTokenStore

internal suspend fun setVideoOptIn(
    tokenStore: OwnerTokenStore,
    status: MutableState<String>,
    checked: Boolean,
    prefs: MutableState<LivePrefs?>,
) {
    val token = tokenOrNull(tokenStore, status) ?: return
    // If no prefs are loaded yet, current is null and autoAccept and caretakerLatch are sent as
    // null.
    val current = prefsValue(prefs)
    runCatching {
        BrainClient.liveSetPrefs(
            tokenStore.baseUrl,
            token,
            autoAccept = current?.autoAccept,
            videoOptIn = checked,
            caretakerLatch = current?.caretakerLatch,
        )
    }.onSuccess {
        prefs.setPrefs(it)
    }.onFailure {
        // On failure the local prefs stay unchanged, so the checkbox keeps its old value.
        setStatus(status, it.message ?: "Prefs failed")
    }
}
