/*
 * Immutable status snapshot where only present is required; every other flag defaults to false,
 * step to zero and fleetAck to null.
 */
package us.evnovik.lisa.endpoint.app.biosig

data class DriveStatusResponse(
    val present: Boolean,
    val readyForSession: Boolean = false,
    val enrolled: Boolean = false,
    val localMatch: Boolean = false,
    val step: Int = 0,
    val mockF: Boolean = false,
    val labNoAxisFileC: Boolean = false,
    val templateFrozen: Boolean = false,
    val step2Ready: Boolean = false,
    val fleetAck: FleetAckProgress? = null
)
