package us.evnovik.lisa.endpoint.app

import androidx.compose.runtime.MutableState
import us.evnovik.lisa.endpoint.app.brain.BrainClient
import us.evnovik.lisa.endpoint.app.brain.LiveSession
import us.evnovik.lisa.endpoint.app.brain.OwnerTokenStore

/** Ends the live session and resets the locked and holding flags. */
internal suspend fun endLiveSessionAndReset(
    tokenStore: OwnerTokenStore,
    statusState: MutableState<String>,
    sessionState: MutableState<LiveSession?>,
    lockedState: MutableState<Boolean>,
    holdingState: MutableState<Boolean>,
) {
    // A missing token, session or id returns early with no server call, leaving the flags
    // untouched.
    val token = tokenOrNull(tokenStore, statusState) ?: return
    val session = readSession(sessionState) ?: return
    val sid = session.id.ifBlank { return }
    // The session, locked and holding flags are reset only after the server confirms the end; a
    // failed request leaves all three as they were and shows its error.
    val r = runCatching { BrainClient.liveEndSession(tokenStore.baseUrl, token, sid) }
    if (r.isSuccess) {
        writeSession(sessionState, null)
        setLocked(lockedState, false)
        setHolding(holdingState, false)
        setStatus(statusState, "Ended")
    } else {
        setStatus(statusState, r.exceptionOrNull()?.message ?: "End session failed")
    }
}
