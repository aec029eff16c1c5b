package us.evnovik.lisa.endpoint.app.brain

/** A session as the social panel shows it. */
data class LiveSession(
    val id: String,
    val initiator: String,
    val peer: String,
    val mode: String,
    val state: String,
    val autoAccepted: Boolean,
    val caretakerForced: Boolean,
)
