package us.evnovik.lisa.endpoint.app.biosig

/**
 * Describes the intermediate state of a face capture sequence.
 */
data class FaceFrameState(
    val faceDetected: Boolean,
    val blinkDetected: Boolean,
    val movementDetected: Boolean,
    val movementDirection: String,
)
