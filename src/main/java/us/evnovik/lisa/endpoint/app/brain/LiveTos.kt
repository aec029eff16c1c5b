package us.evnovik.lisa.endpoint.app.brain

/** The user-to-user video ToS, its current version, and whether the owner has accepted it. */
data class LiveTos(
    val version: String,
    val text: String,
    val accepted: Boolean,
    val acceptedAt: String?,
)
