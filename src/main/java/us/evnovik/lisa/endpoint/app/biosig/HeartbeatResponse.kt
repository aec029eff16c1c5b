package us.evnovik.lisa.endpoint.app.biosig

/** sessionDead is true only when the daemon reports the session dead, not when it cannot be reached. */
data class HeartbeatResponse(
    val sessionDead: Boolean,
    val error: String? = null,
)
