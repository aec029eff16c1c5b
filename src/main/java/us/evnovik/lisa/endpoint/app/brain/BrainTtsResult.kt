package us.evnovik.lisa.endpoint.app.brain

/** Result of a text-to-speech call: the audio as a data URL and as decoded bytes. */
data class BrainTtsResult(
    val mime: String,
    val dataUrl: String,
    val audioBytes: ByteArray,
)
