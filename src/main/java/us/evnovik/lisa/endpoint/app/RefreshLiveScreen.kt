package us.evnovik.lisa.endpoint.app

import androidx.compose.runtime.MutableState
import us.evnovik.lisa.endpoint.app.brain.LiveHours
import us.evnovik.lisa.endpoint.app.brain.LivePeer
import us.evnovik.lisa.endpoint.app.brain.LivePrefs
import us.evnovik.lisa.endpoint.app.brain.LiveSession
import us.evnovik.lisa.endpoint.app.brain.OwnerTokenStore

/** Refreshes the live screen state, reporting a failure in the status. */
internal suspend fun refreshLiveScreen(
    tokenStore: OwnerTokenStore,
    statusState: MutableState<String>,
    meHint: String?,
    usernameState: MutableState<String?>,
    isCuratorState: MutableState<Boolean?>,
    tosVersionState: MutableState<String>,
    tosTextState: MutableState<String>,
    tosAcceptedState: MutableState<Boolean>,
    showTosState: MutableState<Boolean>,
    prefsState: MutableState<LivePrefs?>,
    hoursState: MutableState<LiveHours?>,
    peersState: MutableState<List<LivePeer>>,
    sessionState: MutableState<LiveSession?>,
    lockedState: MutableState<Boolean>,
) {
    // Any exception thrown by loadLiveScreenState is caught here, so a failed refresh never
    // propagates to the caller.
    val r = runCatching {
        loadLiveScreenState(
            tokenStore, statusState, meHint, usernameState, isCuratorState,
            tosVersionState, tosTextState, tosAcceptedState, showTosState,
            prefsState, hoursState, peersState, sessionState, lockedState,
        )
    }
    // The exception message is shown as the status, falling back to a fixed text when the message
    // is null. States loadLiveScreenState already updated before failing keep those values.
    r.onFailure { setStatus(statusState, it.message ?: "Refresh failed") }
}
