package us.evnovik.lisa.endpoint.app.biosig

/**
 * Tracks fleet-wide ACK progress.
 */
data class FleetAckProgress(
    val required: Int = 0,
    val received: Int = 0,
    val pending: List<String> = emptyList(),
    val passed: Boolean = false,
    val status: String = "idle",
)
