package us.evnovik.lisa.endpoint.app.biosig

/** Face and voice results of one capture, submitted together for enroll or verify. */
data class CaptureBundle(
    val face: FaceCaptureResult,
    val voice: VoiceCaptureResult,
)
