package us.evnovik.lisa.endpoint.app.brain

/** Live-hours settings: a minute-of-day window [startMinute..endMinute]
 *  in zone [tz], whether it is enabled, and whether now is inside it. */
data class LiveHours(
    val startMinute: Int,
    val endMinute: Int,
    val tz: String,
    val enabled: Boolean,
    val inHours: Boolean,
)
