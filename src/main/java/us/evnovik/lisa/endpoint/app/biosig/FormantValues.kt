package us.evnovik.lisa.endpoint.app.biosig

/**
 * F1, F2, F3 formant values.
 */
data class FormantValues(
    val f1: Float,
    val f2: Float,
    val f3: Float,
)
