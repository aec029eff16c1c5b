/*
 * Asks the server to switch the stored live session to locked mode, then stores the session it
 * returns and shows a locked status; any failure only changes the status.
 */
package us.evnovik.lisa.endpoint.app

import androidx.compose.runtime.MutableState
import us.evnovik.lisa.endpoint.app.brain.BrainClient
import us.evnovik.lisa.endpoint.app.brain.LiveSession
import us.evnovik.lisa.endpoint.app.brain.OwnerTokenStore

/** Switches the live session to locked mode and stores the updated session. */
internal suspend fun lockLiveSession(
    tokenStore: OwnerTokenStore,
    statusState: MutableState<String>,
    sessionState: MutableState<LiveSession?>,
) {
    val token = tokenOrNull(tokenStore, statusState) ?: return
    val session = readSession(sessionState) ?: return
    // A blank session id returns early, with no request and no status change.
    val id = session.id.ifBlank { return }
    val r = runCatching { BrainClient.liveSetMode(tokenStore.baseUrl, token, id, "locked") }
    if (r.isSuccess) {
        val updated = r.getOrNull()
        // On success, the value the server returns replaces the stored session.
        writeSession(sessionState, updated)
        setStatus(statusState, "LOCKED · LIVE")
    } else {
        setStatus(statusState, r.exceptionOrNull()?.message ?: "Lock failed")
    }
}
