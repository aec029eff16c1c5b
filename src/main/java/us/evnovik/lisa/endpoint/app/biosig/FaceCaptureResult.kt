/*
 * Immutable capture record whose six fields, from embedding to captureTimestamp, have no defaults
 * and must all be given.
 */
package us.evnovik.lisa.endpoint.app.biosig

data class FaceCaptureResult(
    val embedding: List<Float>,
    val landmarks: LandmarkRatios,
    val livenessBlinkDetected: Boolean,
    val livenessMovementDetected: Boolean,
    val livenessMovementDirection: String,
    val captureTimestamp: Long
)
