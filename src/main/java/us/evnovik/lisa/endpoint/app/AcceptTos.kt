/*
 * Sends the ToS acceptance for the current version to the server; only after it succeeds are the
 * local ToS flags updated and the whole live screen reloaded. A failed request only writes a
 * message into status and leaves the other states as they were.
 */
package us.evnovik.lisa.endpoint.app

import androidx.compose.runtime.MutableState
import us.evnovik.lisa.endpoint.app.brain.LiveHours
import us.evnovik.lisa.endpoint.app.brain.LivePeer
import us.evnovik.lisa.endpoint.app.brain.LivePrefs
import us.evnovik.lisa.endpoint.app.brain.LiveSession
import us.evnovik.lisa.endpoint.app.brain.OwnerTokenStore
import us.evnovik.lisa.endpoint.app.brain.brainLiveAcceptTos

/**
 * Accepts the ToS version in tosVersion, then on success hides the ToS prompt and reloads all
 * state through loadLiveScreenState.
 */
internal suspend fun acceptTos(
    tokenStore: OwnerTokenStore,
    status: MutableState<String>,
    tosVersion: MutableState<String>,
    tosAccepted: MutableState<Boolean>,
    showTos: MutableState<Boolean>,
    meHint: String,
    username: MutableState<String?>,
    isCurator: MutableState<Boolean?>,
    tosText: MutableState<String>,
    prefs: MutableState<LivePrefs?>,
    hours: MutableState<LiveHours?>,
    peers: MutableState<List<LivePeer>>,
    session: MutableState<LiveSession?>,
    locked: MutableState<Boolean>,
) {
    // With no token the function returns at once, so no request is sent and no state changes.
    val token = tokenOrNull(tokenStore, status) ?: return
    runCatching {
        brainLiveAcceptTos(tokenStore.baseUrl, token, tosVersionValue(tosVersion))
    }.onSuccess {
        // The flags are set before the reload, so the prompt is already hidden while
        // loadLiveScreenState runs.
        tosAccepted.setTosAccepted(true)
        showTos.setShowTos(false)
        loadLiveScreenState(
            tokenStore,
            status,
            meHint,
            username,
            isCurator,
            tosVersion,
            tosText,
            tosAccepted,
            showTos,
            prefs,
            hours,
            peers,
            session,
            locked,
        )
    }.onFailure {
        // A null exception message falls back to fixed text, so status always gets a readable
        // value.
        setStatus(status, it.message ?: "ToS accept failed")
    }
}
