package us.evnovik.lisa.endpoint.app.brain

/** Live-video presence + in-hours for the social panel. */
data class LivePresence(
    val peers: List<LivePeer>,
    val inHours: Boolean,
    val hours: LiveHours?,
)
