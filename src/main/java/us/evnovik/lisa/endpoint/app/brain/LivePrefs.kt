package us.evnovik.lisa.endpoint.app.brain

/** The owner's stored live-video preferences + whether they accepted the ToS. */
data class LivePrefs(
    val user: String,
    val videoOptIn: Boolean,
    val autoAccept: Boolean,
    val caretakerLatch: Boolean,
    val tosAccepted: Boolean,
    val updatedAt: String?,
)
