package us.evnovik.lisa.endpoint.app.biosig

/**
 * MIAB status from the biosig daemon. Only the first flag is required, so MiabStatusResponse(false)
 * stands for "nothing waiting".
 */
data class MiabStatusResponse(
    val hasMessage: Boolean,
    val count: Int = 0,
    val from: String? = null,
    val preview: String? = null,
)
