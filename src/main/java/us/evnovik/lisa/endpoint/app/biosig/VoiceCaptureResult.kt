/*
 * Bundles one voice capture's features (MFCC values, pitch, formants) with its phrase, onset and
 * duration in milliseconds, and a capture timestamp.
 */
package us.evnovik.lisa.endpoint.app.biosig

data class VoiceCaptureResult(
    val mfcc:              List<Float>,
    val pitch:             Float,
    val formants:          FormantValues,
    val phrase:            String,
    val onsetMs:           Long,
    val durationMs:        Long,
    val captureTimestamp:  Long,
)
