package us.evnovik.lisa.endpoint.app

import androidx.compose.runtime.MutableState
import us.evnovik.lisa.endpoint.app.brain.BrainClient
import us.evnovik.lisa.endpoint.app.brain.LiveSession
import us.evnovik.lisa.endpoint.app.brain.OwnerTokenStore

/** Ends the current live session and clears it on success. */
internal suspend fun endLiveSession(
    tokenStore: OwnerTokenStore,
    statusState: MutableState<String>,
    sessionState: MutableState<LiveSession?>,
) {
    // A missing token, session or session id returns with no server call; whatever the status
    // shows is left to tokenOrNull, since the later early returns set none.
    val token = tokenOrNull(tokenStore, statusState) ?: return
    val session = readSession(sessionState) ?: return
    val sid = session.id.ifBlank { return }
    // runCatching keeps a failed request from throwing to the caller; on failure the session stays
    // and the status shows the error.
    val r = runCatching { BrainClient.liveEndSession(tokenStore.baseUrl, token, sid) }
    if (r.isSuccess) {
        writeSession(sessionState, null)
        setStatus(statusState, "Session ended")
    } else {
        setStatus(statusState, r.exceptionOrNull()?.message ?: "End session failed")
    }
}
