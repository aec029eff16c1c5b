package us.evnovik.lisa.endpoint.app.brain

/** One peer in the social panel: presence plus that peer's live-video settings. */
data class LivePeer(
    val username: String,
    val displayName: String,
    val online: Boolean,
    val videoOptIn: Boolean,
    val autoAccept: Boolean,
    val caretakerLatch: Boolean,
    val tosAccepted: Boolean,
)
