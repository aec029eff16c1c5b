package us.evnovik.lisa.endpoint.app.biosig

/** Steps of one biometric capture, in the order BiometricCaptureScreen walks them. */
enum class CapturePhase {
    /**
     * The declared order matches the capture walk. Reordering the entries changes their ordinals.
     */
    PERMISSION,
    FACE,
    VOICE,
    SUBMITTING
}
