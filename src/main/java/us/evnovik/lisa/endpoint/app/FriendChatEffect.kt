package us.evnovik.lisa.endpoint.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import us.evnovik.lisa.endpoint.app.biosig.BiosigClient
import us.evnovik.lisa.endpoint.app.biosig.MiabStatusResponse

/**
 * Friend-chat builds poll the daemon's MIAB status every 15 s and open the overlay when more
 * messages are waiting than were last seen. Other builds return at once.
 */
suspend fun friendChatEffect(
    friendChat: Boolean,
    daemonUrl: String,
    miabStatus: MutableState<MiabStatusResponse>,
    miabOpen: MutableState<Boolean>,
) {
    if (!friendChat) return
    while (true) {
        val status = BiosigClient.miabStatus(daemonUrl)
        // A null reply keeps the last status and leaves the overlay as it is.
        if (status != null) {
            // Opening requires a count above the last stored one, so an unchanged count does not
            // reopen the overlay.
            if (status.hasMessage && status.count > miabStatus.value.count) miabOpen.value = true
            miabStatus.value = status
        }
        delay(15_000L)
    }
}
